package com.zallavia.bluvault.udc;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.view.BeanNameViewResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;
import org.springframework.web.servlet.view.xml.MappingJackson2XmlView;

/**
 * The beans the handlers and services name: the views "jsonview" and "xmlview" (resolved by bean
 * name), the "taskExecutor" of the @Async methods and the shared RestTemplate. A handler that answers
 * a model without a view name (a ModelAndView without one, or a returned object) is rendered by
 * "jsonview".
 */
@Configuration
@EnableAsync
public class UdcConfig {

	@Bean
	public BeanNameViewResolver beanNameViewResolver() {
		BeanNameViewResolver resolver = new BeanNameViewResolver();
		resolver.setOrder(0);
		return resolver;
	}

	@Bean(name = "jsonview")
	public MappingJackson2JsonView jsonview() {
		return new MappingJackson2JsonView();
	}

	@Bean(name = "viewNameTranslator")
	public RequestToViewNameTranslator viewNameTranslator() {
		return request -> "jsonview";
	}

	@Bean(name = "xmlview")
	public MappingJackson2XmlView xmlview() {
		return new MappingJackson2XmlView();
	}

	@Bean(name = "taskExecutor")
	public ThreadPoolTaskExecutor taskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(4);
		executor.setMaxPoolSize(16);
		executor.setThreadNamePrefix("udc-async-");
		return executor;
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}
}
