package enginecallback;

/** Stand-in for the dictionary engine's result callback: a JSON string and the command it answers. */
public interface EngineCallback {
	void onResult(Object result, int cmd);
}
