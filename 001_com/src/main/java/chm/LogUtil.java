/*
 * Keeps one shared record of the most recent error report. A caller passes a code, a class name, a
 * method name and a message to log on the shared instance, and these overwrite the previous
 * values. Other code reads them back through the getters or toString, so only the latest entry is
 * ever available.
 */
package chm;

import android.annotation.SuppressLint;

public class LogUtil {
    public static final int CODE_NONE = 0;
    public static final int CODE_ERROR = 1;
    
    private static LogUtil instance = null;
    
    private String message = new String("");
    
    private String className = new String("");
    
    private String methodName = new String("");
    
    private int code = CODE_NONE;
    
    private LogUtil() {
    }
    
    /**
     * Creates the shared instance on the first call; later calls return the same object, so every
     * caller reads and writes the same last entry.
     */
    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }
    
    public int getCode() {
        return code;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getClassName() {
        return className;
    }
    
    public String getMethodName() {
        return methodName;
    }
    
    public void log(int code, String cName, String mName, String msg) {
        this.code = code;
        this.message = msg;
        this.className = cName;
        this.methodName = mName;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("Code:%d, ClassName:%s, MethodName:%s, message:%s", 
                code, className, methodName, message);
    }
    
}
