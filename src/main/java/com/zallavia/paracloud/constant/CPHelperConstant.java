package com.zallavia.paracloud.constant;

/**
 * Holder of the value sets shared by the cloud services: product types, event hub actions and
 * their status, device and backup status, and the capacity savings products.
 */
public final class CPHelperConstant {

	private CPHelperConstant() {
	}

	/**
	 * Products a user, a group mapping or a policy can belong to, with the text stored and
	 * compared for each.
	 */
	public enum ZALLAVIA_PRODUCT_TYPE {
		BACKUP, SYNC, ODB, EXCHANGE, SHAREPOINT, GMAIL, GOOGLEDRIVE, SERVER;

		public String getProductType() {
			return name();
		}
	}

	/** Actions queued in the event hub for an agent; the constant's name is the stored action. */
	public enum EVENTHUB_ACTION {
		START_BACKUP, FULL_BACKUP, STOP_BACKUP, PAUSE_BACKUP, CANCEL_BACKUP, STOP_BACKUP_WHILE_RESTORE, START_RESTORE,
		BACKUPPOLICY_REFRESH, PULL_AGENTLOGS, PULL_HISTORICAL_LOGS, DATABASES, SETUP_LOGS
	}

	/** Status of an event hub action. */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	/** Status of a device as reported to the portal. */
	public enum DEVICE_STATUS {
		ACTIVE, BLOCKED, DECOUPLED, DELETED
	}

	/** Status of a backup batch or attempt. */
	public enum BACKUP_STATUS {
		QUEUED
	}

	/** Products the capacity savings job can run for. */
	public enum CAPACITY_SAVINGS_PRODUCT {
		EXCHANGE, ONEDRIVE, SHAREPOINT
	}
}
