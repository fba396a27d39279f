/*
 * Process-wide registry of DownloadTask2 objects keyed by task id, created lazily by getInstance.
 * Adding a task whose id is already present replaces the earlier one, and the map keeps insertion
 * order.
 */
package app.download;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskManager {
	
	private static TaskManager instance;
	
	/**
	 * Created once in the constructor, so never null.
	 */
	private Map<String, DownloadTask2> tasks;
	
	private TaskManager()
	{
		initTasks();
	}
	
	public static TaskManager getInstance()
	{
		if (instance == null)
		{
			synchronized (TaskManager.class)
			{
				if (instance == null)
				{
					instance = new TaskManager();
				}
			}
		}
		return instance;
	}
	
	private void initTasks(){
		if (tasks == null){
			tasks = new LinkedHashMap<String, DownloadTask2>();
		}
	}
	
	public DownloadTask2 getTask(String taskId)
	{
		 return tasks.get(taskId);
	}
	
	public synchronized void addTask(DownloadTask2 task)
	{
		tasks.put(task.getTaskId(), task);
	}
	
	public synchronized void removeTask(String taskId)
	{
		tasks.remove(taskId);
	}
	
	public synchronized void stopTask(String taskId)
	{
		
	}
}
