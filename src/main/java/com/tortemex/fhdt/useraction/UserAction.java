/*
 * Copies a user's favorites, subscriptions and live favorites between that account and the entries
 * stored under an empty user id. It also starts account syncs and cancels pending network
 * requests, by calling FavoriteAction, SubscribeAction and FMApplication.
 */
package com.tortemex.fhdt.useraction;

import android.text.TextUtils;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.Program;

import java.util.List;

public class UserAction 
{
	public static void syncUserData(String userId)
	{
		// Both syncs are skipped when the user id is null or empty.
		if (TextUtils.isEmpty(userId))
		{
			return;
		}
		FavoriteAction.syncFavorites(userId);
		SubscribeAction.syncSubscribe(userId);
	}
	
	public static void addLocalData(String userId)
	{
		// Entries stored under the empty user id are copied to the given user; each batch call
		// runs only for a non-empty list.
		List<DemandAudio> audios = FavoriteAction.getFavoriteAudios("");
		if (audios != null && audios.size() > 0)
		{
			FavoriteAction.batchAddFavorite(userId, audios);
		}
		List<Program> programs = SubscribeAction.getSubscribePrograms("");
		if (programs != null && programs.size() > 0)
		{
			SubscribeAction.batchAddSubscribe(userId, programs);
		}
		
		List<LiveAudio> liveAudios = FavoriteAction.getLiveFavorite("");
		if (liveAudios != null && liveAudios.size() > 0) {
			FavoriteAction.batchAddLiveFavorite(userId, liveAudios);
		}
	}
	
	public static void addUserDataToLocal(String userId)
	{
		// The reverse of addLocalData: the user's entries are copied under the empty user id.
		List<DemandAudio> audios = FavoriteAction.getFavoriteAudios(userId);
		if (audios != null && audios.size() > 0)
		{
			FavoriteAction.batchAddFavorite("", audios);
		}
		List<Program> programs = SubscribeAction.getSubscribePrograms(userId);
		if (programs != null && programs.size() > 0)
		{
			SubscribeAction.batchAddSubscribe("", programs);
		}
		
		List<LiveAudio> liveAudios = FavoriteAction.getLiveFavorite(userId);
		if (liveAudios != null && liveAudios.size() > 0) {
			FavoriteAction.batchAddLiveFavorite("", liveAudios);
		}
	}
	
	public static void cancelAllNetwork()
	{
		FMApplication context = FMApplication.getAppContext();
		// Cancels requests filed under a null tag and under each of the four named tags.
		context.cancelPendingRequests(null);
		context.cancelPendingRequests("tag_changefavorite");
		context.cancelPendingRequests("tag_changesub");	
		context.cancelPendingRequests("tag_sync_favorites");
		context.cancelPendingRequests("tag_sync_subscribe");
	}
}
