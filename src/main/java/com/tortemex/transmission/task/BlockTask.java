/*
 * Persistable record of one block of an upload: the storage key, the parent UploadTask and the
 * block index, all marked @Expose so BlockTaskService's Gson writes and reads them.
 */
package com.tortemex.transmission.task;

import com.google.gson.annotations.Expose;

/*
 * 分块上传任务
 */
public class BlockTask {
	@Expose
	private String key = null; 
	@Expose
	private UploadTask parent;
	@Expose
	private int blockIndex;
	
	public BlockTask(String key, UploadTask parent,
			int blockIndex) {
		this.key = key;		
		this.parent = parent;
		this.blockIndex = blockIndex;
	}
	
	public String getKey() {
		return key;
	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public UploadTask getParent() {
		return parent;
	}
	
	/**
	 * Equality ignores key: two tasks are equal when their parents' ids and their block indexes
	 * match, which is what pushAllIfAbsent relies on to spot duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o==null) return false;
		if(o instanceof BlockTask) {
			return this.parent.getId().equals(((BlockTask)o).getParent().getId())
					&& this.blockIndex == ((BlockTask)o).getBlockIndex();
		}
		return false;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setParent(UploadTask parent) {
		this.parent = parent;
	}

	public void setBlockIndex(int blockIndex) {
		this.blockIndex = blockIndex;
	}
	
	
}
