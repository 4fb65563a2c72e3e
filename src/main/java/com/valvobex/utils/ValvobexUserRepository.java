/*
 * Keeps one ValvobexUser per identifier in a map held by a single shared instance. getUser only
 * reads, and getOrCreateUser inserts an empty user on a miss. fetchUserIfNeeded inserts an empty
 * placeholder and then asks ValvobexProtocolWrapper for the remote data. Two identifiers share an
 * entry only as far as ValvobexUserIdentifier's equals and hashCode treat them as equal.
 */
package com.valvobex.utils;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ValvobexUserRepository{
	public static ValvobexUserRepository instance = new ValvobexUserRepository();
	
	private Map<ValvobexUserIdentifier,ValvobexUser> userMap =
		new HashMap<ValvobexUserIdentifier,ValvobexUser>();
	
	public ValvobexUser getUser(String applicationId, String userId){
		return getUser(new ValvobexUserIdentifier(applicationId, userId));
	}
	
	public ValvobexUser getUser(ValvobexUserIdentifier identifier){
		if(identifier == null) return null;
		
		if(userMap.containsKey(identifier)){
			return userMap.get(identifier);
		}
		else{
			return null;
		}
	}
	
	public ValvobexUser getOrCreateUser(String applicationId, String userId){
		ValvobexUserIdentifier identifier =
			new ValvobexUserIdentifier(applicationId, userId);
		return getOrCreateUser(identifier);
	}

	public ValvobexUser getOrCreateUser(ValvobexUserIdentifier identifier){
		if(userMap.containsKey(identifier)){
			return userMap.get(identifier);
		}
		else{
			ValvobexUser user = new ValvobexUser();
			userMap.put(identifier, user);
			return user;
		}
	}
	
	public void fetchUserIfNeeded(final ValvobexUserIdentifier identifier){
		if(identifier == null) return;
		
		if(!userMap.containsKey(identifier)){
			// The placeholder goes in before the request, so repeated calls for the same
			// identifier send only one request until clear empties the map.
			userMap.put(identifier,new ValvobexUser());
			ValvobexProtocolWrapper protocolWrapper = 
				new ValvobexProtocolWrapper(
					new ValvobexEventListener(){
						// This callback only logs; it does not put aUser into userMap.
						public void gotUser(ValvobexUser aUser, Date serverTime){
							ValvobexLogger.d("Got user '" + aUser.userId + "' data"); 
						}
					});
			protocolWrapper.getOtherUserData(identifier.userId);					
		}
	}
	
	public void clear(){
		userMap.clear();
	}
}
