/*
 * Integer codes for chat event rows: membership and group changes use 0 to 8 and call records use
 * 10 to 15.
 */
package com.synozo.android.adpaters;

public interface EventItems 
{
	int UserAdded = 0;
	int UserDeleted = 1;
	int UserLeft  = 2;
	int GroupCreated = 5;
	int MadeAdmin = 6;
	int SubjectChanged = 7;
	int AvatarChanged = 8;

	int MissedVideoCall = 10;
	int MissedAudioCall = 11;
	int DialedAudioCall = 12;
	int DialedVideoCall = 13;
	int ReceivedAudioCall = 14;
	int ReceivedVideoCall = 15;
}
