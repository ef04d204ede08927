/*
 * Stores devices in the private SharedPreferences file "manko_setting". The device list is a JSON
 * array of FindDevice under "mankou_bonded"; the file also holds a notify flag and, per address, a
 * last-find time and a position. Every list mutator reads the whole array, parses it with Gson,
 * changes the entry whose address matches, and writes the whole array back with commit(). Every
 * update is therefore a full read-modify-write of one string. A single lazily created instance,
 * built from the first Context given, is shared through getInstance.
 */
package com.zy.find;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SaveSetting
{
	private SharedPreferences mSharedPreferences = null;
	private Context mContext;
	private static SaveSetting mInstance;
	private String shareFileName = "manko_setting";

	private SaveSetting(Context context) {
		this.mContext = context;
		this.mSharedPreferences = mContext.getSharedPreferences(shareFileName, Context.MODE_PRIVATE);
	}

	/**
	 * The first call creates the instance. Later calls ignore their context argument and return
	 * that same object.
	 */
	public static SaveSetting getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SaveSetting(context);
		}
		return mInstance;
	}

	/**
	 * commit() writes synchronously and replaces the whole stored list string.
	 */
	private void setMankouList(String list) {
		mSharedPreferences.edit().putString("mankou_bonded", list).commit();
	}

	/**
	 * If the address matches nothing, the list is rewritten unchanged. If nothing is stored, the
	 * list is empty, or the JSON is malformed, nothing is written; malformed JSON is caught and
	 * logged.
	 */
	synchronized void setMankouStatus(String address, int status) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			// Gson returns null for the empty string that getMankouList gives when nothing is
			// stored, and the null check below handles that case.
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						device.status = status;
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same read-modify-write as setMankouStatus, but note that name comes before
	 * address here.
	 */
	public void setMankouName(String name, String address) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						device.name = name;
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds or updates one device. An existing entry keeps its notice_type and ringtone. Its
	 * battery is also kept, unless the new status is zero or negative. A new entry starts with
	 * battery -1. If the stored list is absent or parses to an empty array, a fresh one-entry list
	 * replaces it.
	 */
	void addBondedMankou(String name, String address, int status, int version) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			FindDevice mankou = null;
			if (msList != null && msList.size() > 0) {
				boolean isUpdate = false;
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						mankou = device;
						mankou.name = name;
						mankou.status = status;
						mankou.version = version;
						// Example: updating a device stored with battery 80 using status 0 sets
						// battery to -1, the same value new entries start with.
						if (status <= 0) {
							mankou.battery = -1;
						}
						isUpdate = true;
						break;
					}
				}
				if (!isUpdate) {
					mankou = new FindDevice();
					mankou.address = address;
					mankou.name = name;
					mankou.status = status;
					mankou.battery = -1;
					mankou.version = version;
					msList.add(mankou);
				}
				setMankouList(gson.toJson(msList));
			} else {
				msList = new ArrayList<FindDevice>();
				mankou = new FindDevice();
				mankou.address = address;
				mankou.name = name;
				mankou.status = status;
				mankou.battery = -1;
				mankou.version = version;
				msList.add(mankou);
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only checks that the stored string parses as a non-empty JSON array, using org.json rather
	 * than Gson. Malformed text yields false.
	 */
	public boolean hasMankouBonded() {
		if (mSharedPreferences != null) {
			String list = mSharedPreferences.getString("mankou_bonded", "");
			if (!TextUtils.isEmpty(list)) {
				try {
					JSONArray jsonA = new JSONArray(list);
					if (jsonA != null && jsonA.length() > 0) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * Returns "" when nothing is stored, which the Gson calls parse to null.
	 */
	private String getMankouList() {
		if (mSharedPreferences == null) {
			return "";
		}
		return mSharedPreferences.getString("mankou_bonded", "");
	}

	/**
	 * Parses a new list on every call, so changes to the returned objects are not saved. Returns
	 * null when nothing is stored or the JSON is malformed. A stored "[]" gives an empty list.
	 */
	public List<FindDevice> getMankoList() {
		if (mSharedPreferences == null) {
			return null;
		}
		String str = mSharedPreferences.getString("mankou_bonded", "");
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		try {
			Gson gson = new Gson();
			return gson.fromJson(str, new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Every device whose status is not -1 gets status 0, and every battery becomes -1. Example:
	 * statuses [2, -1, 0] become [0, -1, 0].
	 */
	void resetMankouStatus() {
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (device.status != -1) {
						device.status = 0;
					}
					device.battery = -1;
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

	}

	public void setMankouNotifyStatus(boolean isNotify) {
		// Unlike the list methods, this one calls mSharedPreferences without a null check.
		mSharedPreferences.edit().putBoolean("mankou_notify", isNotify).commit();
	}

	public boolean getMankouNotifyStatus() {
		// Defaults to true when the flag has never been saved.
		return mSharedPreferences.getBoolean("mankou_notify", true);
	}

	/**
	 * A non-matching address rewrites the list unchanged.
	 */
	void setMankouBattery(String address, int value) {
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						device.battery = value;
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the first matching entry. The break right after remove stops the index loop
	 * from walking a list that has just shifted.
	 */
	void deleteManko(String address) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						msList.remove(device);
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first matching name. Returns null for an empty address, no match, or malformed
	 * JSON.
	 */
	String getMankouName(String address) {
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						return device.name;

					}
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Returns 0 both as the default and for a stored status of 0, so callers cannot tell an
	 * unknown address from a device with status 0.
	 */
	int getMankouStatus(String address) {
		if (TextUtils.isEmpty(address)) {
			return 0;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						return device.status;
					}
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}


	/**
	 * The returned device is freshly parsed from JSON, so changing its fields does not persist
	 * them.
	 */
	public FindDevice getMankoDevice(String address) {
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						return device;
					}
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Same read-modify-write pattern, writing notice_type on the first match.
	 */
	public void setMankouNoticeType(String address, int noticeType) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						device.notice_type = noticeType;
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same read-modify-write pattern, writing ringtone on the first match.
	 */
	public void setMankouRingTone(String address, String ringTone) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<FindDevice> msList = gson.fromJson(getMankouList(), new TypeToken<ArrayList<FindDevice>>() {
			}.getType());
			if (msList != null && msList.size() > 0) {
				for (int i = 0; i < msList.size(); i++) {
					FindDevice device = msList.get(i);
					if (address.equals(device.address)) {
						device.ringtone = ringTone;
						break;
					}
				}
				setMankouList(gson.toJson(msList));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	public void saveMankoFindTime(String address, long time) {
		if (mSharedPreferences == null) {
			return;
		}
		// The key is "find_" plus the address; a null address yields the key "find_null".
		mSharedPreferences.edit().putLong("find_" + address, time).commit();

	}

	/**
	 * Uses a 120000 ms (two-minute) window. A time saved 60000 ms ago gives false. An address
	 * never saved reads as 0, so the gap is huge and the result is true.
	 */
	public boolean isFindTimePast(String address) {
		if (mSharedPreferences == null) {
			return true;
		}
		long time = mSharedPreferences.getLong("find_" + address, 0);
		if ((System.currentTimeMillis() - time) < 120000) {
			return false;
		}
		return true;
	}

	public void saveMankoFindPosition(String address, double latitude, double longitude) {
		if (mSharedPreferences == null) {
			return;
		}

		// Double.toString formatting, so latitude 31.2 and longitude 121.5 are stored as
		// "31.2|121.5".
		String content = latitude + "|" + longitude;
		mSharedPreferences.edit().putString("find_posi_" + address, content).commit();

	}

	public double[] getMankoFindPosition(String address) {
		if (mSharedPreferences == null) {
			return null;
		}
		String position = mSharedPreferences.getString("find_posi_" + address, "");
		if (!TextUtils.isEmpty(position)) {
			try {
				double[] po = new double[2];
				// split takes a regex, so the pipe must be escaped. A missing second part or an
				// unparsable number is caught below and the method returns null.
				String[] ps = position.split("\\|");
				po[0] = Double.parseDouble(ps[0]);
				po[1] = Double.parseDouble(ps[1]);

				return po;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
