/*
 * Callback for the end of a backup or restore, given its kind.
 */
package com.torbedor.iReader.core.download;

public interface BackupRestoreListener {
	void onSuccess(BackupRestoreType type);
	void onFailure(BackupRestoreType type);
}
