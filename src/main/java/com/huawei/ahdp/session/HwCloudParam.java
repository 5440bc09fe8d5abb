package com.huawei.ahdp.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;

public class HwCloudParam
  implements Parcelable
{

  /**
   * Used by the binder code in IVmCallback to rebuild an instance from incoming transaction data;
   * every field is read through readFromParcel.
   */
  public static final Parcelable.Creator<HwCloudParam> CREATOR = new Parcelable.Creator<HwCloudParam>()
  {
    public HwCloudParam createFromParcel(Parcel parcel)
    {
      return new HwCloudParam(parcel);
    }

    public HwCloudParam[] newArray(int size)
    {
      return new HwCloudParam[size];
    }
  };
  /**
   * Lowest agentVersion, as judged by VersionUtils.compareVersion, at which session types 1 and 2
   * are given hpd_2.0 instead of hpd_1.0.
   */
  private static final String HDP_V2_BASE_VERSION = "1.8.10000";
  private static final String TAG = "HwCloudParam";
  public int clientAuth;
  public String domain;
  public String farmId;
  public String[] gwIps;
  public String loginInfoTicket;
  public int loginTime;
  public String machineSid;
  public boolean onDemandVm;
  public int sessionType;
  public String signKey;
  public long startTime;
  public String transactionId;
  public int uiStyle;
  public int useGm;
  public int useGw;
  public String userSid;
  public String vmName;
  public String srvUrl;
  public String url;
  private String accessToken;
  private String agentVersion;
  private int hasApp;
  private String hpdVersion;
  private String instanceID;
  private String mac;
  private String openId;
  private boolean useHwDecode;
  private String userId;

  /**
   * Only parse builds instances from URLs; both strings are kept as given, and every other field
   * starts at its Java default until the loop fills it.
   */
  private HwCloudParam(String serverUrl, String url)
  {
    srvUrl = serverUrl;
    this.url = url;
  }

  private HwCloudParam(Parcel parcel)
  {
    readFromParcel(parcel);
  }

  /**
   * Returns null rather than throwing when the URL is null, lacks the exact prefix, or yields no
   * pairs, so callers must check the result for null.
   */
  public static HwCloudParam parse(String serverUrl, String url) {
    if ((url == null) || (!url.startsWith("hwcloud://localhost/"))) {
      Log.e(TAG, "Failed to parse url: url is null or has error prefix");
      return null;
    }
    String[] cloudParams;
    try
    {
      String[] arrayOfString = url.substring("hwcloud://localhost/".length()).split("&");
      cloudParams = arrayOfString;
      // String.split drops trailing empty pieces, so a tail made only of separators such as "&&"
      // gives an empty array and is rejected here, while an empty tail gives one empty piece that
      // the loop skips.
      if (cloudParams.length <= 0) {
        Log.e(TAG, "Failed to parse url: url params length is invalid");
        return null;
      }
    }
    catch (Exception e){
      Log.e(TAG, "Failed to parse url params");
      return null;
    }

    HwCloudParam param = new HwCloudParam(serverUrl, url);
    for (String cloudParam: cloudParams){
      // Each pair must split into exactly two pieces: "domain=" gives one piece and "a=b=c" gives
      // three, so both are skipped without a log. A key that appears twice keeps its last value,
      // and unknown keys are ignored.
      String[] key = cloudParam.split("=");
      if (key.length != 2)
        continue;

      String curValue;
      curValue = key[1];

      if ("useGw".equals(key[0])) {
        try {
          // When parsing fails for useGw, gm, clientAuth or hasApp, the field keeps its earlier
          // value, whereas loginTime, sessionType and uiStyle below are reset to 0.
          param.useGw = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          Log.e(TAG, "Failed to init param: useGw: " + curValue);
        }
      }
      else if ("gm".equals(key[0])) {
        try {
          param.useGm = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          Log.e(TAG, "Failed to init param: gm: " + curValue);
        }
      }
      else if ("gwIps".equals(key[0])) {
        // split takes a regular expression, so the pipe must be escaped; "a|b" becomes two
        // entries, and an unescaped pipe would split between every character.
        param.gwIps = curValue.split("\\|");
      }
      else if ("clientAuth".equals(key[0])) {
        try {
          param.clientAuth = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          Log.e(TAG, "Failed to init param: clientAuth: " + curValue);
        }
      }
      else if ("domain".equals(key[0])) {
        param.domain = curValue;
      }
      else if ("vmName".equals(key[0])) {
        param.vmName = curValue;
      }
      else if ("loginTime".equals(key[0])) {
        try {
          param.loginTime = Integer.parseInt(curValue);
          // Parsed values below 3 are raised to 3, so loginTime=1 or loginTime=-5 both end as 3,
          // while an unparsable value leaves 0.
          if (param.loginTime < 3)
          {
            param.loginTime = 3;
          }
        }
        catch (NumberFormatException e) {
          param.loginTime = 0;
          Log.e(TAG, "Failed to init param: loginTime: " + curValue);
        }
      }
      else if ("transactionId".equals(key[0]))
      {
        param.transactionId = curValue;
      } else if ("loginStatus".equals(key[0]))
      {
        // The mere presence of loginStatus sets the flag whatever its value, and nothing in the
        // loop clears it once either this key or chargingMode has set it.
        param.onDemandVm = true;
      } else if ("chargingMode".equals(key[0])) {
        if ("4".equals(curValue)) {
          param.onDemandVm = true;
        }
      } else if ("sessionType".equals(key[0])) {
        try {
          param.sessionType = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          param.sessionType = 0;
          Log.e(TAG, "Failed to init param: sessionType: " + curValue);
        }
      }
      else if ("loginInfoTicket".equals(key[0])) {
        param.loginInfoTicket = curValue;
      }
      else if ("machineSid".equals(key[0])) {
        param.machineSid = curValue;
      }
      else if ("userSid".equals(key[0])) {
        param.userSid = curValue;
      }
      else if ("farmId".equals(key[0])) {
        param.farmId = curValue;
      }
      else if ("uiStyle".equals(key[0])) {
        try {
          param.uiStyle = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          param.uiStyle = 0;
          Log.e(TAG, "Failed to init param: uiStyle: " + curValue);
        }
      }
      else if ("hasApp".equals(key[0])) {
        try {
          param.hasApp = Integer.parseInt(curValue);
        }
        catch (NumberFormatException e) {
          Log.e(TAG, "Failed to init param: hasApp: " + curValue);
        }
      }
      else if ("agentVersion".equals(key[0])) {
        param.agentVersion = curValue;
      }
    }

    // Set before the comparison so the object still carries hpd_1.0 if the version comparison
    // throws and the catch below swallows the exception.
    param.setHpdVersion("hpd_1.0");

    try {
      // Session types 1 and 2 use the v2 protocol once the agent is new enough
      if (((param.sessionType == 2) || (param.sessionType == 1)) && (param.getAgentVersion() != null)
          && (VersionUtils.compareVersion(param.getAgentVersion(), HDP_V2_BASE_VERSION) >= 0))
        param.setHpdVersion("hpd_2.0");
      else
        param.setHpdVersion("hpd_1.0");
    }
    catch (Exception e) {
      Log.d(TAG, "version compare error:" + e.getMessage());
    }

    return param;
  }

  /**
   * Reads in exactly the order writeToParcel writes, with the same widths (int for onDemandVm,
   * long for startTime, byte for useHwDecode); a new field must be added at the same position in
   * both methods or every later field is misread.
   */
  private void readFromParcel(Parcel parcel)
  {
    this.srvUrl = parcel.readString();
    this.url = parcel.readString();
    this.useGw = parcel.readInt();
    this.useGm = parcel.readInt();
    int gwIpCount = parcel.readInt();
    // A zero count leaves gwIps null, so an empty array written by writeToParcel comes back as
    // null; the array is sized first because readStringArray fills an array supplied by the
    // caller.
    if (gwIpCount > 0)
    {
      this.gwIps = new String[gwIpCount];
      parcel.readStringArray(this.gwIps);
    }
    this.sessionType = parcel.readInt();
    this.loginInfoTicket = parcel.readString();
    this.machineSid = parcel.readString();
    this.userSid = parcel.readString();
    this.clientAuth = parcel.readInt();
    this.domain = parcel.readString();
    this.vmName = parcel.readString();
    this.loginTime = parcel.readInt();
    this.transactionId = parcel.readString();
    this.farmId = parcel.readString();
    this.uiStyle = parcel.readInt();
    this.onDemandVm = (parcel.readInt() != 0);

    this.startTime = parcel.readLong();
    this.signKey = parcel.readString();
    this.instanceID = parcel.readString();
    this.hasApp = parcel.readInt();
    this.hpdVersion = parcel.readString();
    this.mac = parcel.readString();
    this.openId = parcel.readString();
    this.userId = parcel.readString();
    this.accessToken = parcel.readString();
    this.useHwDecode = (parcel.readByte() != 0);
    this.agentVersion = parcel.readString();
  }

  public int describeContents()
  {
    return 0;
  }

  public String getAccessToken()
  {
    return this.accessToken;
  }

  public String getAgentVersion()
  {
    return this.agentVersion;
  }

  public int getHasApp()
  {
    return this.hasApp;
  }

  public String getHpdVersion()
  {
    return this.hpdVersion;
  }

  public String getInstanceID()
  {
    return this.instanceID;
  }

  public String getMac()
  {
    return this.mac;
  }

  public String getOpenId()
  {
    return this.openId;
  }

  /**
   * Joins machine SID, user SID and session type with pipes, for example "m1|u1|2"; a null SID
   * appears as the text null.
   */
  public String getSbcId()
  {
    return this.machineSid + "|" + this.userSid + "|" + this.sessionType;
  }

  public String getUserId()
  {
    return this.userId;
  }

  public boolean isUseHwDecode()
  {
    return this.useHwDecode;
  }

  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }

  public void setAgentVersion(String agentVersion)
  {
    this.agentVersion = agentVersion;
  }

  public void setHasApp(int hasApp)
  {
    this.hasApp = hasApp;
  }

  public void setHpdVersion(String hpdVersion)
  {
    this.hpdVersion = hpdVersion;
  }

  public void setInstanceID(String instanceID)
  {
    this.instanceID = instanceID;
  }

  public void setMac(String mac)
  {
    this.mac = mac;
  }

  public void setOpenId(String openId)
  {
    this.openId = openId;
  }

  public void setSignKey(String signKey)
  {
    this.signKey = signKey;
  }

  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  public void setUseHwDecode(boolean useHwDecode)
  {
    this.useHwDecode = useHwDecode;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.srvUrl);
    parcel.writeString(this.url);
    parcel.writeInt(this.useGw);
    parcel.writeInt(this.useGm);
    // Null and empty arrays are both written as count 0, which readFromParcel uses to skip the
    // array read entirely.
    if ((this.gwIps == null) || (this.gwIps.length == 0))
      parcel.writeInt(0);
    else
    {
      parcel.writeInt(this.gwIps.length);
      parcel.writeStringArray(this.gwIps);
    }
    parcel.writeInt(this.sessionType);
    parcel.writeString(this.loginInfoTicket);
    parcel.writeString(this.machineSid);
    parcel.writeString(this.userSid);
    parcel.writeInt(this.clientAuth);
    parcel.writeString(this.domain);
    parcel.writeString(this.vmName);
    parcel.writeInt(this.loginTime);
    parcel.writeString(this.transactionId);
    parcel.writeString(this.farmId);
    parcel.writeInt(this.uiStyle);
    // Written as int 1 or 0 to match the readInt and non-zero test in readFromParcel.
    int onDemandFlag;
    if (this.onDemandVm)
      onDemandFlag = 1;
    else
      onDemandFlag = 0;

    parcel.writeInt(onDemandFlag);
    parcel.writeLong(this.startTime);
    parcel.writeString(this.signKey);
    parcel.writeString(this.instanceID);
    parcel.writeInt(this.hasApp);
    parcel.writeString(this.hpdVersion);
    parcel.writeString(this.mac);
    parcel.writeString(this.openId);
    parcel.writeString(this.userId);
    parcel.writeString(this.accessToken);
    parcel.writeByte((byte) (this.useHwDecode ? 1 : 0));
    parcel.writeString(this.agentVersion);
  }
}
