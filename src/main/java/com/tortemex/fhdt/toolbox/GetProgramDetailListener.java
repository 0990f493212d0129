/*
 * Callback interface whose single method receives a Program detail object.
 */
package com.tortemex.fhdt.toolbox;

import com.tortemex.fhdt.model.Program;

public interface GetProgramDetailListener {
	void onGetProgramDetail(Program detail);
}
