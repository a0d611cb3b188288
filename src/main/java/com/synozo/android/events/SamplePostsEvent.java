/*
 * Event with two forms: one carries a list of sample posts and leaves synced false, the other
 * carries only the synced flag and leaves the list null.
 */
package com.synozo.android.events;

import com.synozo.android.beans.MyPostFound;

import java.util.List;

public class SamplePostsEvent {

	private List<MyPostFound> samplePosts;
	private boolean synced = false;
	
	public SamplePostsEvent(List<MyPostFound> samplePosts) {
		this.samplePosts = samplePosts;
	}
	
	public SamplePostsEvent(boolean synced) {
		this.synced = synced;
	}

	public boolean isSynced() {
		return synced;
	}
	
	public List<MyPostFound> getSamplePosts() {
		return samplePosts;
	}

	public void setSamplePosts(List<MyPostFound> samplePosts) {
		this.samplePosts = samplePosts;
	}
	
}
