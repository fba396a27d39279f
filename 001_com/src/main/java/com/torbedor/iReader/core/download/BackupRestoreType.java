/*
 * Tells a BackupRestoreListener whether a backup or a restore has ended.
 */
package com.torbedor.iReader.core.download;

enum BackupRestoreType {
	BACKUP, RESTORE
}
