/*
 * Converts parsed Xsi responses into the app's own records: directory entries into contact data
 * objects and call logs into call log rows keyed by a fresh id. Nulls from the server become ""
 * throughout through str. Call log conversion creates one DatatypeFactory per call and shares it
 * across the received, placed and missed lists, stamping every row with the account's id, user
 * name and domain.
 */
package com.lanvino.common.util.broadworks;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.bw.BWContactDataObject;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Turns XSI objects into the app's own types: enterprise directory entries into
 * BWContactDataObject, call logs into CallLogEntity rows.
 */
public class BroadWorksObjectConversion {

	/** Missing fields become "", as BWContactDataObject takes no nulls. */
	public static List<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		List<BWContactDataObject> result = new ArrayList<>();
		for (DirectoryDetails d : enterprise.getDirectoryDetails()) {
			// Argument order must follow the BWContactDataObject constructor; every argument is a
			// String, so a swap would still compile.
			result.add(new BWContactDataObject(str(d.getUserId()), str(d.getFirstName()), str(d.getLastName()),
					str(d.getNumber()), str(d.getExtension()), str(d.getImpId()), str(d.getBridgeId()),
					str(d.getRoomId()), str(d.getEmailAddress()), str(d.getZip()), str(d.getLocation()),
					str(d.getMobile())));
		}
		return result;
	}

	public static Map<Long, CallLogEntity> toCallLogEntityMap(EnhancedCallLogs callLogs, Account account) throws BroadWorksException {
		// Only the CallLogs held inside the enhanced logs are converted.
		return toCallLogEntityMap(callLogs.getCallLogs(), account);
	}

	/**
	 * Rows are keyed by their id, numbered from 1 in the order received, placed, missed. The XSI
	 * callLogId is kept as the external id, which deletes send back to the server.
	 */
	public static Map<Long, CallLogEntity> toCallLogEntityMap(CallLogs callLogs, Account account) throws BroadWorksException {
		DatatypeFactory datatypeFactory;
		try {
			// Creating the factory is the only checked failure here, and it is wrapped so callers
			// see one exception type.
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new BroadWorksException(e.getMessage());
		}
		Map<Long, CallLogEntity> result = new HashMap<>();
		// The order sets the ids: with 2 received, 1 placed and 1 missed entries, received rows
		// get 1 and 2, the placed row 3 and the missed row 4.
		addEntries(result, callLogs.getReceived(), CallType.INCOMING, account, datatypeFactory);
		addEntries(result, callLogs.getPlaced(), CallType.OUTGOING, account, datatypeFactory);
		addEntries(result, callLogs.getMissed(), CallType.MISSED, account, datatypeFactory);
		return result;
	}

	private static void addEntries(Map<Long, CallLogEntity> result, List<CallLogsEntry> entries, CallType callType,
	                               Account account, DatatypeFactory datatypeFactory) {
		for (CallLogsEntry entry : entries) {
			CallLogEntity entity = new CallLogEntity();
			// Ids are the map size plus one, so they run contiguously from 1 across all three
			// lists; this relies on the map holding only rows added here.
			entity.setId(result.size() + 1);
			entity.setNumber(str(entry.getPhoneNumber()));
			entity.setCallType(callType);
			// XSI times are xs:dateTime with their zone, e.g. 2024-05-06T10:43:41.656-04:00.
			entity.setDate(entry.getTime() == null ? 0
					: datatypeFactory.newXMLGregorianCalendar(entry.getTime()).toGregorianCalendar().getTimeInMillis());
			// The number is already "" when missing, so a row with neither name nor number gets an
			// empty remote name.
			entity.setRemoteName(TextUtils.isEmpty(entry.getName()) ? entity.getNumber() : entry.getName());
			entity.setAccountId(account.getId());
			entity.setAccountUsername(str(account.getStr(EAccountSetting.UserName)));
			entity.setAccountDomain(str(account.getStr(EAccountSetting.Domain)));
			entity.setExternalId(str(entry.getCallLogId()));
			result.put(entity.getId(), entity);
		}
	}

	/**
	 * Maps null to "" so every string handed to the entities is non-null.
	 */
	private static String str(String value) {
		return value == null ? "" : value;
	}
}
