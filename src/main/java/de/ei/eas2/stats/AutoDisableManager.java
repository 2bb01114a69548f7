package de.ei.eas2.stats;

import de.ei.eas2.db.Transaction;

import java.util.HashMap;

/**
 * Manager used by AutoDisable facility to store consecutive error counts. The statistics are
 * stored as various different objects, one instance for each partner with specific values for 
 * each. All methods First, the HashMap that stores AutoDisableStats instances is searched for
 * the right object.
 * Next, the AutoDisableStats instance is synchronized and the instance's methods are called.
 */
public class AutoDisableManager {

	/**
	 * One entry per partner ID, shared by all threads; every access to the map itself is guarded
	 * by synchronizing on this map.
	 */
	private static HashMap<String,AutoDisableStats> adstats = new HashMap<String,AutoDisableStats>();

	/**
	 * record a failed transmission attempt for the partner of the given transaction
	 * @param t transaction of the partner
	 */
	public static void recordTransferFailure( Transaction t) {
		AutoDisableStats ads = null;
		ads = getAutoDisableStats(t.getPid());
		// The stats object is locked, not the map, so updates for different partners never block
		// each other.
		synchronized(ads) {
			ads.recordTransferFailure();
		}
	}

	/**
	 * record a successful transmission for the given partner ID (results in the failed transfer count to
	 * be reset)
	 * @param pid partner ID
	 */
	public static void recordTransferSuccess( String pid) {
		AutoDisableStats ads = null;
		ads = getAutoDisableStats(pid);
		synchronized(ads) {
			ads.recordTransferSuccess();
		}

	}

	/**
	 * Reset consecutive transfer failure count for the given partner ID
	 * @param pid
	 */
	public static void resetTransferFailureStats(String pid) {
		AutoDisableStats ads = null;
		ads = getAutoDisableStats(pid);
		synchronized(ads) {
			ads.resetConsecutiveTransferFailureCount();
		}
	}

	// get instance of AutoDisableStats associated with partner id
	private static AutoDisableStats getAutoDisableStats(String pid) {

		// Lookup and insert must be one step under the map lock, or two threads could each create
		// a separate counter for the same new ID and one count would be lost.
		synchronized(adstats) {
			AutoDisableStats ads = adstats.get(pid);
			if ( ads == null ) {
				ads = new AutoDisableStats(pid);
				adstats.put(pid, ads);
			}
			return ads;
		}
	}
	
	/**
	 * changes partner ID in instance and in HashMap which uses the ID as it's key.
	 * If there is no AutoDisableStats associated with the old ID, nothing happens
	 * @param oldId
	 * @param newId
	 */
	public static void changePartnerId(String oldId, String newId) {
		synchronized(adstats) {
			final AutoDisableStats ads = adstats.get(oldId);
			if (ads == null) {
					return;
			}
			// The entry is re-keyed under the map lock so no caller can fetch the old or new ID in
			// between and create a fresh, empty counter.
			adstats.remove(oldId);
			ads.setPid(newId);
			// Any entry already stored under newId is replaced and its counts are dropped.
			adstats.put(newId,ads);
		}
	}


}
