package com.zallavia.helper.utils;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Finds the simple properties (text, numbers, flags, enums, dates) whose values differ between an
 * old and a new copy of a bean. {@link #finder} compares the two copies; {@link #visiter} then
 * turns the differences of a finder into {@link #changes}, one map per changed property with the
 * keys propertyName ("/" followed by the property name), oldValue and newValue. A null and an
 * empty text count as equal; lists and nested beans are not compared.
 */
public class ObjectDiffFinder {

	static final String PROPERTY_NAME = "propertyName";
	static final String OLD_VALUE = "oldValue";
	static final String NEW_VALUE = "newValue";

	public final List<Map<String, Object>> changes = new ArrayList<>();

	private final List<Object[]> differences = new ArrayList<>();

	/** Compares every readable simple property of newObject with the same property of oldObject. */
	public void finder(Object oldObject, Object newObject) {
		differences.clear();
		if (newObject == null) {
			return;
		}
		BeanWrapper newBean = PropertyAccessorFactory.forBeanPropertyAccess(newObject);
		BeanWrapper oldBean = oldObject == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(oldObject);
		for (PropertyDescriptor descriptor : newBean.getPropertyDescriptors()) {
			String name = descriptor.getName();
			if (descriptor.getReadMethod() == null || "class".equals(name)
					|| !BeanUtils.isSimpleValueType(descriptor.getPropertyType())) {
				continue;
			}
			Object newValue = newBean.getPropertyValue(name);
			Object oldValue = oldBean != null && oldBean.isReadableProperty(name) ? oldBean.getPropertyValue(name)
					: null;
			if (!Objects.equals(blankAsNull(oldValue), blankAsNull(newValue))) {
				differences.add(new Object[] { name, oldValue, newValue });
			}
		}
	}

	/** Adds the differences found by diffFinder to the changes. */
	public void visiter(ObjectDiffFinder diffFinder) {
		for (Object[] difference : diffFinder.differences) {
			Map<String, Object> change = new LinkedHashMap<>();
			change.put(PROPERTY_NAME, "/" + difference[0]);
			change.put(OLD_VALUE, difference[1]);
			change.put(NEW_VALUE, difference[2]);
			changes.add(change);
		}
	}

	/**
	 * The changed fields of two beans as audit text, e.g. smtpHost "a" => "b", smtpPort "25" =>
	 * "587". Passwords and secrets are named without their values. Empty when nothing changed.
	 */
	static String describeChanges(Object oldObject, Object newObject) {
		ObjectDiffFinder diffFinder = new ObjectDiffFinder();
		diffFinder.finder(oldObject, newObject);
		diffFinder.visiter(diffFinder);
		StringBuilder text = new StringBuilder();
		for (Map<String, Object> change : diffFinder.changes) {
			String name = String.valueOf(change.get(PROPERTY_NAME)).substring(1);
			if (text.length() > 0) {
				text.append(", ");
			}
			String lowerName = name.toLowerCase();
			if (lowerName.contains("password") || lowerName.contains("secret")) {
				text.append(name).append(" has been changed");
			} else {
				text.append(name).append(" \"").append(textOf(change.get(OLD_VALUE))).append("\" => \"")
						.append(textOf(change.get(NEW_VALUE))).append('"');
			}
		}
		return text.toString();
	}

	private static Object blankAsNull(Object value) {
		return value instanceof String && ((String) value).isEmpty() ? null : value;
	}

	private static String textOf(Object value) {
		return value == null ? "" : value.toString();
	}
}
