/*
 * Pairs a task id with the DownloadController that drives its download; both are fixed at
 * construction.
 */
package app.download;

public class DownloadTask2 {
	String taskId;
	DownloadController controller;
	
	public DownloadTask2(String taskId, DownloadController controller)
	{
		this.taskId = taskId;
		this.controller = controller;
	}
	
	public DownloadController getController()
	{
		return this.controller;
	}
	
	public String getTaskId(){
		return this.taskId;
	}
}
