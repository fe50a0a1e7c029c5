/*
 * Ties each codec to the setting that switches it on cellular data, the one that switches it on
 * Wi-Fi, and its media type. Audio codecs have separate cellular and Wi-Fi settings, while the two
 * video codecs use one setting for both. getCodecType runs the reverse lookup, from a setting to
 * its codec, by scanning the constants in declaration order.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/** The codecs the app can switch on and off, each with its cellular and Wi-Fi setting. */
public enum ECodecType
{
    G711u(ESetting.G711uCell, ESetting.G711uWifi, EMediaType.Audio),
    G711a(ESetting.G711aCell, ESetting.G711aWifi, EMediaType.Audio),
    G722(ESetting.G722Cell, ESetting.G722Wifi, EMediaType.Audio),
    G729(ESetting.G729Cell, ESetting.G729Wifi, EMediaType.Audio),
    GSM(ESetting.GSMCell, ESetting.GSMWifi, EMediaType.Audio),
    ILBC(ESetting.ILBCCell, ESetting.ILBCWifi, EMediaType.Audio),
    SILKNB(ESetting.SILKNBCell, ESetting.SILKNBWifi, EMediaType.Audio),
    SILKWB(ESetting.SILKWBCell, ESetting.SILKWBWifi, EMediaType.Audio),
    SILKHD(ESetting.SILKHDCell, ESetting.SILKHDWifi, EMediaType.Audio),
    AMRWB(ESetting.AMRWBCell, ESetting.AMRWBWifi, EMediaType.Audio),
    OPUSFB(ESetting.OPUSFBCell, ESetting.OPUSFBWifi, EMediaType.Audio),
    SPEEXNB(ESetting.SPEEXNBCell, ESetting.SPEEXNBWifi, EMediaType.Audio),
    SPEEXWB(ESetting.SPEEXWBCell, ESetting.SPEEXWBWifi, EMediaType.Audio),
    /**
     * H264 and VP8 pass the same setting twice, so getCellSetting and getWifiSetting return the
     * same setting and one switch covers both networks.
     */
    H264(ESetting.H264, ESetting.H264, EMediaType.Video),
    VP8(ESetting.VP8, ESetting.VP8, EMediaType.Video);

    private final ESetting mCellSetting;
    private final ESetting mWifiSetting;
    private final EMediaType mMediaType;

    ECodecType(ESetting cellSetting, ESetting wifiSetting, EMediaType mediaType)
    {
        mCellSetting = cellSetting;
        mWifiSetting = wifiSetting;
        mMediaType = mediaType;
    }

    public ESetting getCellSetting() { return mCellSetting; }

    public ESetting getWifiSetting() { return mWifiSetting; }

    public EMediaType getMediaType() { return mMediaType; }

    /** The codec switched by the setting, or null when the setting switches no codec. */
    public static ECodecType getCodecType(ESetting setting)
    {
        for (ECodecType type : values())
        {
            // First match in declaration order: getCodecType(ESetting.G722Wifi) returns G722 and
            // getCodecType(ESetting.H264) returns H264; a null setting matches no constant and
            // gives null.
            if (type.mCellSetting == setting || type.mWifiSetting == setting) return type;
        }
        return null;
    }
}
