/*
 * Writes one log line per upload step, identifying the entity by name, identity hash and URL.
 */
package app.upload;

import app.log.FastLabelAdapter;

public class UploadLogger {
	
	private static FastLabelAdapter logger = FastLabelAdapter.getInstance();

	public static final void logUpload(UploadEntity entity, String caller, String step, String processState) {
		logger.log(caller, String.format("[F:%s(%s)][url:%s][%s][step:%s]", entity.name, Integer.toHexString(entity.hashCode()), entity.url, step, processState));
	}
}
