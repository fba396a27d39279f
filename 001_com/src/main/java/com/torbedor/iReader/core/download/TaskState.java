/*
 * Outcome of a task, including the case where it has not finished yet.
 */
package com.torbedor.iReader.core.download;

public enum TaskState {
	SUCCEEDED, FAILED, UNFINISHED
}
