/*
 * Event delivering a loaded list of Program items, together with the next page number and a
 * program count supplied by the sender.
 */
package com.tortemex.fhdt.event;

import com.tortemex.fhdt.model.Program;

import java.util.ArrayList;

public class ProgramLoadedEvent {
	public final int nextPage;
	public final ArrayList<Program> mProgramList;
	public final int mProgramCount;
	public ProgramLoadedEvent(int nextPage, ArrayList<Program> mProgramList,int mProgramCount) {
		this.nextPage = nextPage;
		this.mProgramList = mProgramList;
		this.mProgramCount = mProgramCount;
	}
}
