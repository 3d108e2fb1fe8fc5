package com.zallavia.bluvault.sas.helper;

/**
 * Names of the blob storage containers and folders that files are uploaded to.
 */
public final class ContainerNames {

	private ContainerNames() {
	}

	/** The kinds of upload: exported reports, and files of the sync (mini cloud) exports. */
	public enum TYPE {
		REPORTS("reports"), SYNCUPLOAD("syncupload");

		private final String productType;

		TYPE(String productType) {
			this.productType = productType;
		}

		public String getProductType() {
			return productType;
		}
	}
}
