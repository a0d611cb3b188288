/*
 * Holds the three role names a participant can have, as shared strings.
 */
package com.synozo.android.extensions;

public interface ParticipantRoles {
    String ADMIN = "admin";
    String OWNER = "owner";
    String PARTICIPANT = "participant";


}
