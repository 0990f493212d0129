/*
 * Checks that Program and DemandAudio compare by id alone and also match their Cache classes with
 * the same id. Their hashCode follows the id, so a list of cached entries can find and remove a
 * live object. Objects of different kinds with the same id, and null, never compare equal.
 */
package com.tortemex.fhdt.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A Program or DemandAudio is the same as a cached entry with its id, and as itself with other fields. */
public class CacheEqualityTest {

    /**
     * A different name or title does not matter; only the id and the kind of object count.
     */
    @Test
    public void sameIdIsTheSameProgramOrAudio() {
        Program program = new Program();
        program.setId(7);
        program.setProgramName("城南旧事");
        Program renamed = new Program();
        renamed.setId(7);
        renamed.setProgramName("城南旧事（修订）");
        List<CacheProgram> cachedPrograms = new ArrayList<>();
        for (int id : new int[]{3, 7}) {
            CacheProgram c = new CacheProgram();
            c.setId(id);
            cachedPrograms.add(c);
        }
        assertTrue(program.equals(cachedPrograms.get(1)));
        // The cached entry with id 3 is a different program.
        assertFalse(program.equals(cachedPrograms.get(0)));
        assertTrue(program.equals(renamed));
        assertEquals(program.hashCode(), renamed.hashCode());
        // a list of cached entries finds and drops the program by its id
        assertTrue(cachedPrograms.contains(program));
        // remove() works through equals, so the id-7 cached entry is dropped.
        assertTrue(cachedPrograms.remove(program));
        assertFalse(cachedPrograms.contains(program));

        DemandAudio audio = new DemandAudio();
        audio.setId(1101);
        audio.setTitle("第1集");
        DemandAudio retitled = new DemandAudio();
        retitled.setId(1101);
        retitled.setTitle("第一集");
        CacheDemandAudio cached = new CacheDemandAudio();
        cached.setId(1101);
        CacheDemandAudio other = new CacheDemandAudio();
        other.setId(1102);
        // A DemandAudio and a CacheDemandAudio with the same id are equal.
        assertTrue(audio.equals(cached));
        assertFalse(audio.equals(other));
        assertTrue(audio.equals(retitled));
        assertEquals(audio.hashCode(), retitled.hashCode());

        // other kinds with the same id are not the same
        Program sameIdProgram = new Program();
        sameIdProgram.setId(1101);
        // Checked both ways, since a Program and a DemandAudio with the same id must not match
        // from either side.
        assertFalse(audio.equals(sameIdProgram));
        assertFalse(sameIdProgram.equals(audio));
        // equals(null) must return false.
        assertFalse(program.equals(null));
        assertFalse(audio.equals(null));
    }
}
