/*
 * Persists pending block upload tasks as Gson JSON strings in a private SharedPreferences file,
 * one entry per task key, and hands them out lowest numeric key first. Callers push tasks,
 * optionally skipping ones already stored for the same upload and block. They pop the next task,
 * which deletes it from storage, or purge every task whose parent upload id matches. All public
 * mutators synchronize on the shared instance, and each read deserializes the whole file.
 */
package com.tortemex.transmission.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortemex.transmission.task.BlockTask;
import com.tortemex.transmission.task.UploadTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class BlockTaskService {
	/**
	 * Orders tasks by their keys parsed as longs, so "10" sorts after "9"; a non-numeric key
	 * throws NumberFormatException. Equal keys compare as 0, so a TreeSet keeps only one of them.
	 */
	class MyComparator implements Comparator<BlockTask> {

		public int compare(BlockTask one, BlockTask another) {
			Long oneKeyLong = Long.parseLong(one.getKey());
			Long anotherKeyLong = Long.parseLong(another.getKey());

			return oneKeyLong > anotherKeyLong ? 1 : oneKeyLong < anotherKeyLong ? -1
					: 0;

		}
	}

	public static BlockTaskService instance = null;
	private SharedPreferences sharedPreferences = null;

	private BlockTaskService(Context context) {
		sharedPreferences = context.getSharedPreferences("com.tortemex.transmission.sdk.tasks",Context.MODE_PRIVATE);
	}

	/**
	 * Lazily creates the single instance; only the first caller's context opens the preferences
	 * file, and later contexts are ignored.
	 */
	public static BlockTaskService getInstance(Context context) {
		if (instance == null) {
			synchronized (BlockTaskService.class) {
				if (instance == null) {
					instance = new BlockTaskService(context);
				}
			}
		}

		return instance;
	}
	
	/* 添加一个分片任务  */
	synchronized public void push(BlockTask blockTask) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		try {
			// Only @Expose fields are written, which for BlockTask are key, parent and blockIndex.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String toJson = gson.toJson(blockTask);
			// The entry is keyed by the task key, so pushing a task whose key is already stored
			// overwrites that entry.
			editor.putString(blockTask.getKey(), toJson);
			editor.commit();			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/* 添加多个任务,应该先判断不存在时再添加 */
	synchronized public void pushAllIfAbsent(List<BlockTask> blockTaskList) {
		List<BlockTask> currentTaskList = getAllTasks();
		
		Iterator<BlockTask> iter = blockTaskList.iterator();
		while(iter.hasNext()) {
			BlockTask blockTask = iter.next();
			// With an empty store every task is pushed. The snapshot is not refreshed inside the
			// loop, so the check covers only tasks stored before this call.
			if((currentTaskList != null) && (currentTaskList.size() > 0)) {
				// contains relies on BlockTask.equals, which matches on parent id and block index,
				// so a stored task for the same block is skipped even if its key differs.
				if(!currentTaskList.contains(blockTask)) {
					push(blockTask);
				}				
			} else {
	            push(blockTask);   
			}
		}
	}
	
	/* 移除与该上传任务相关的所有剩余任务 */
	synchronized public void removeAllRemainingTasks(UploadTask uploadTask) {
		// Iterates a deserialized snapshot, so removing entries from the preferences during the
		// loop does not disturb the iteration.
		List<BlockTask> taskList = getAllTasks();
		Iterator<BlockTask> iter = taskList.iterator();
		while(iter.hasNext()) {
			BlockTask bt = iter.next();
			String uploadTaskId = bt.getParent().getId();
			if(uploadTaskId.equals(uploadTask.getId())) {
				remove(bt);
			}
		}
	}

	private List<BlockTask> getAllTasks(){
		List<BlockTask> tasks = new ArrayList<BlockTask>();
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		Map<String, ?> all = sharedPreferences.getAll();
		Iterator<String> keyIter = (Iterator<String>) all.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			// Assumes every value in this preferences file is a JSON string; any other stored type
			// throws ClassCastException.
			String taskJson = (String) all.get(key);
			BlockTask blockTask = gson.fromJson(taskJson, BlockTask.class);
			tasks.add(blockTask);
		}
		
		return tasks;
	}
	
	private TreeSet<BlockTask> getSortedTaskSet() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		TreeSet<BlockTask> sortedSet = new TreeSet<BlockTask>(new MyComparator());
		Map<String, ?> all = sharedPreferences.getAll();
		Iterator<String> keyIter = (Iterator<String>) all.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			String taskJson = (String) all.get(key);
			BlockTask blockTask = gson.fromJson(taskJson, BlockTask.class);
			sortedSet.add(blockTask);
		}
		
		return sortedSet;
	}
	
	/**
	 * Returns null when nothing is stored. Otherwise it takes the smallest-key task and deletes it
	 * before returning, so that block is no longer stored while it is being uploaded.
	 */
	synchronized public BlockTask pop() {
		BlockTask blockTask = null;
		TreeSet<BlockTask> sortedSet = getSortedTaskSet();
		if (sortedSet.size() > 0) {
			blockTask = sortedSet.first();
			this.remove(blockTask);
		}		
		return blockTask;
	}
	
	synchronized private void remove(BlockTask blockTask) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(blockTask.getKey());
		editor.commit();
	}
}
