/*
 * Scheduling state of a task, kept as an enum rather than int codes.
 */
package com.torbedor.iReader.core.download;

public enum TaskStatus {
	RUNNING, PENDING, PAUSED, STOPPED
}
