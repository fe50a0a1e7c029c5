/*
 * Classifies the running hardware once, at construction, by matching Build.MANUFACTURER and
 * Build.MODEL against fixed lists and storing the results as EManufacturer and EModel values.
 * Callers then read those cached enums through the getters. isDeviceIdBuggy checks the stored
 * model against a small per-instance set. The other getters read Build fields live and do not
 * depend on the classification. Any string that matches nothing maps to Unknown and is logged as a
 * warning, so the constructor never fails on unrecognised hardware.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Device {
	private static final String TAG = "Device";

	/**
	 * Set once by the constructor and never null afterwards; Unknown when Build.MANUFACTURER
	 * matched none of the listed names.
	 */
	private EManufacturer mManufacturer;
	/**
	 * Set once by the constructor from the first matching branch of the model checks, or Unknown
	 * when none matches.
	 */
	private EModel mModel;
	/**
	 * Models whose device identifier is reported as unreliable; the constructor fills it with
	 * WideflyWF360 only.
	 */
	private Set<EModel> mDeviceIdBuggyModels;

	/**
	 * The context is used only when the model contains "nexus 7", to read the screen size; no
	 * other model touches it.
	 */
	public Device(Context ctx) {
		{
			// String.valueOf turns a null Build.MANUFACTURER into the text "null", which falls
			// through to Unknown instead of throwing.
			String manufacturerName = String.valueOf(Build.MANUFACTURER);
			// Each test is a whole-string, case-insensitive match, so any casing of a listed name
			// matches, but a longer string that merely contains one does not.
			if (manufacturerName.equalsIgnoreCase("Acer")) {
				mManufacturer = EManufacturer.Acer;
			} else if (manufacturerName.equalsIgnoreCase("Amazon")) {
				mManufacturer = EManufacturer.Amazon;
			} else if (manufacturerName.equalsIgnoreCase("Asus")) {
				mManufacturer = EManufacturer.Asus;
			} else if (manufacturerName.equalsIgnoreCase("HTC")) {
				mManufacturer = EManufacturer.HTC;
			} else if (manufacturerName.equalsIgnoreCase("LGE")) {
				mManufacturer = EManufacturer.LGE;
			} else if (manufacturerName.equalsIgnoreCase("Motorola")) {
				mManufacturer = EManufacturer.Motorola;
			} else if (manufacturerName.equalsIgnoreCase("Samsung")) {
				mManufacturer = EManufacturer.Samsung;
			} else if (manufacturerName.equalsIgnoreCase("Widefly")) {
				mManufacturer = EManufacturer.Widefly;
			} else if (manufacturerName.equalsIgnoreCase("zte")) {
				mManufacturer = EManufacturer.ZTE;
			} else if (manufacturerName.equalsIgnoreCase("Xiaomi")) {
				mManufacturer = EManufacturer.Xiaomi;
			} else if (manufacturerName.equalsIgnoreCase("Zebra Technologies")) {
				mManufacturer = EManufacturer.ZebraTechnologies;
			} else if (manufacturerName.equalsIgnoreCase("Alcatel")) {
				mManufacturer = EManufacturer.Alcatel;
			} else {
				mManufacturer = EManufacturer.Unknown;
				// This is only a warning; the instance stays usable with EManufacturer.Unknown.
				Log.w(TAG, manufacturerName + ": add me to the manufacturers list");
			}
		}

		{
			// The model is lower-cased up front, so later equalsIgnoreCase tests against
			// mixed-case literals such as "KFOT" or "Pixel XL" still match it.
			String modelName = String.valueOf(Build.MODEL).toLowerCase(Locale.getDefault());
			// Branches run top to bottom and the first hit wins, so reordering them can change the
			// result for a name that several tests would match. The contains tests match anywhere
			// in the name, while the startsWith and equalsIgnoreCase tests are stricter.
			if (modelName.contains("milestone")) {
				mModel = EModel.MotorolaMilestone;
			} else if (modelName.contains("transformer")) {
				mModel = EModel.AsusTransformer;
			} else if (modelName.contains("nexus 4")) {
				mModel = EModel.GoogleNexus4;
			} else if (modelName.contains("nexus 5")) {
				mModel = EModel.GoogleNexus5;
			} else if (modelName.contains("nexus 7")) {
				// A screen with either dimension of at least 1824 selects the 2013 variant, so
				// orientation does not matter: 1200x1920 gives GoogleNexus7_2013, while 800x1280
				// gives GoogleNexus7.
				Point screenSize = AndroidUtils.Screen.getScreenSize(ctx);
				if (screenSize.x >= 1824 || screenSize.y >= 1824) {
					mModel = EModel.GoogleNexus7_2013;
				} else {
					mModel = EModel.GoogleNexus7;
				}
			} else if (modelName.contains("razr")
					|| modelName.startsWith("xt907")
					|| modelName.startsWith("vertu ti") // Vertu Ti
					|| modelName.startsWith("xt925")
			) {
				// Several unrelated prefixes share one constant, so callers test for the behaviour
				// group rather than for a single model.
				mModel = EModel.ModelsNeedSpeakerToggle;
			} else if (modelName.contains("gt-p7500")) {
				mModel = EModel.SamsungP7500;
			} else if (modelName.contains("gt-p7510")) {
				mModel = EModel.SamsungP7510;
			} else if (modelName.contains("gt-p5110")) {
				mModel = EModel.SamsungP5110;
			} else if (modelName.contains("gt-p3100")) {
				mModel = EModel.SamsungP3100;
			} else if (modelName.contains("a501")) {
				mModel = EModel.AcerA501;
			} else if (modelName.contains("lt30p")) {
				mModel = EModel.SonyXperiaLT30P;
			} else if (modelName.contains("dmp5000")) {
				mModel = EModel.Dmp5000;
			} else if (modelName.equalsIgnoreCase("htc one")) {
				mModel = EModel.HtcOne;
			} else if (modelName.contains("sm-n9005")) {
				mModel = EModel.Note3;
			} else if (modelName.startsWith("gt-i9300")
					|| modelName.startsWith("gt-i9305")
					|| modelName.startsWith("gt-i9308")
					|| modelName.startsWith("sch-i535")
					|| modelName.startsWith("sch-i939")
					|| modelName.startsWith("sch-j021")
					|| modelName.startsWith("sch-r530")
					|| modelName.startsWith("sgh-i747")
					|| modelName.startsWith("sgh-n035")
					|| modelName.startsWith("sgh-n064")
					|| modelName.startsWith("sgh-t999")
					|| modelName.startsWith("shv-e210")
					|| modelName.startsWith("sph-l710")) {
				mModel = EModel.SamsungGalaxyS3;
			} else if (modelName.startsWith("gt-i9500")
					|| modelName.startsWith("gt-i9502")
					|| modelName.startsWith("gt-i9505")
					|| modelName.startsWith("gt-i9506")
					|| modelName.startsWith("gt-i9508")
					|| modelName.startsWith("sch-i545")
					|| modelName.startsWith("sch-i959")
					|| modelName.startsWith("sch-r970")
					|| modelName.startsWith("sgh-i337")
					|| modelName.startsWith("sgh-m919")
					|| modelName.startsWith("sgh-n045")
					|| modelName.startsWith("shv-e300")
					|| modelName.startsWith("sph-l720")) {
				mModel = EModel.SamsungGalaxyS4;
			} else if (modelName.startsWith("gt-i9000")) {
				mModel = EModel.SamsungGalaxyS1; // Galaxy S1
			} else if (modelName.startsWith("gt-i9100")) {
				mModel = EModel.SamsungGalaxyS2; // Galaxy S2
			} else if (modelName.startsWith("sgh-i467") || modelName.startsWith("gt-n51")) {
				mModel = EModel.SamsungGalaxyNote8;
			} else if (modelName.equalsIgnoreCase("kfapwi") || modelName.equalsIgnoreCase("kfapwa")) {
				mModel = EModel.KindleFireHDX89_3rdGen;
			} else if (modelName.equalsIgnoreCase("KFOT")) {
				mModel = EModel.KindleFire2ndGen;
			} else if (modelName.equalsIgnoreCase("Kindle Fire")) {
				mModel = EModel.KindleFire1stGen; // Amazon Kindle 1st gen
			} else if (modelName.equalsIgnoreCase("kfthwi") || modelName.equalsIgnoreCase("kfthwa")) {
				mModel = EModel.KindleFireHDX7_3rdGen;
			} else if (modelName.equalsIgnoreCase("kfsowi")) {
				mModel = EModel.KindleFireHD7_3rdGen;
			} else if (modelName.equalsIgnoreCase("kfjwa") || modelName.equalsIgnoreCase("kfjwi")) {
				mModel = EModel.KindleFireHD89_2ndGen;
			} else if (modelName.equalsIgnoreCase("kftt")) {
				mModel = EModel.KindleFireHD7_2ndGen;
			} else if (modelName.equalsIgnoreCase("xoom 2")) { // Motorola Xoom 2
				mModel = EModel.Xoom2;
			} else if (modelName.equalsIgnoreCase("nexus one")) {
				mModel = EModel.GoogleNexusOne;
			} else if (modelName.equalsIgnoreCase("Pixel XL")) {
				mModel = EModel.GooglePixelXL;
			} else if (modelName.equalsIgnoreCase("Pixel 2")) {
				mModel = EModel.GooglePixel2;
			} else if (modelName.startsWith("sm-t330")) {
				mModel = EModel.SamsungGalaxyTab4_80;
			} else if (modelName.equalsIgnoreCase("WF360")) {
				mModel = EModel.WideflyWF360;
			} else if (modelName.equalsIgnoreCase("mi 5")) {
				mModel = EModel.Mi5;
			} else if (modelName.equalsIgnoreCase("mc40n0")) {
				mModel = EModel.Mc40n0;
			} else if (modelName.equalsIgnoreCase("A450TL")) {
				mModel = EModel.AlcatelA450TL;
			} else if (modelName.equalsIgnoreCase("SM-G955W")) {
				mModel = EModel.SamsungS8Plus;
			} else if (modelName.equalsIgnoreCase("SM-G965W")) {
				mModel = EModel.SamsungS9Plus;
			} else {
				mModel = EModel.Unknown;
				// The warning logs the lower-cased name, not the raw Build.MODEL.
				Log.w(TAG, modelName + ": add me to the model list");
			}
		}

		// The set is rebuilt for every instance; a constant added here makes isDeviceIdBuggy
		// return true for that model.
		mDeviceIdBuggyModels = new HashSet<EModel>();
		mDeviceIdBuggyModels.add(EModel.WideflyWF360);
	}

	public EManufacturer getManufacturer() {
		return mManufacturer;
	}

	public EModel getModel() {
		return mModel;
	}

	/**
	 * Returns true only when the classified model is in the set, so an Unknown model always
	 * returns false.
	 */
	public boolean isDeviceIdBuggy() {
		return mDeviceIdBuggyModels.contains(mModel);
	}

	/**
	 * Read from Build on every call rather than cached by the constructor.
	 */
	public String getFirmwareVersion() {
		return Build.VERSION.RELEASE;
	}

	public int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Uses the raw Build strings rather than the enums; for example, model "X1" and manufacturer
	 * "M" give "X1 [M]".
	 */
	public String getDeviceModelVerbose() {
		return Build.MODEL + " [" + Build.MANUFACTURER + "]";
	}

	/**
	 * Values assigned by the constructor; Unknown covers every manufacturer string that no branch
	 * matched.
	 */
	public enum EManufacturer {
		Acer,
		Alcatel,
		Amazon,
		Asus,
		HTC,
		LGE,
		Motorola,
		Samsung,
		Sony,
		Widefly,
		ZTE,
		Xiaomi,
		ZebraTechnologies,
		Unknown,
	}

	/**
	 * Model classifications; ModelsNeedSpeakerToggle groups several devices, and Unknown covers
	 * every unmatched name.
	 */
	public enum EModel {
		AcerA501,
		AlcatelA450TL,
		AsusTransformer,
		Dmp5000,
		GoogleNexus4,
		GoogleNexus5,
		GoogleNexus7,
		GoogleNexus7_2013,
		GoogleNexusOne,
		GooglePixelXL,
		GooglePixel2,
		HtcOne,
		KindleFire1stGen, // Amazon Kindle1st gen
		KindleFire2ndGen,
		KindleFireHD7_2ndGen,
		KindleFireHD7_3rdGen,
		KindleFireHD89_2ndGen,
		KindleFireHDX7_3rdGen,
		KindleFireHDX89_3rdGen,
		Mc40n0,
		Mi5,
		ModelsNeedSpeakerToggle, // Moto Razr and its variants, Vertu Ti
		MotorolaMilestone,
		Note3,
		SamsungGalaxyNote8,
		SamsungGalaxyS1, // Galaxy S1
		SamsungGalaxyS2, // Galaxy S2
		SamsungGalaxyS3,
		SamsungGalaxyS4,
		SamsungGalaxyTab4_80, // Galaxy Tab 4 (8.0)
		SamsungP3100,
		SamsungP5110,
		SamsungP7500,
		SamsungP7510,
		SonyXperiaLT30P,
		WideflyWF360,
		Xoom2, // Motorola Xoom2
		SamsungS8Plus,
		SamsungS9Plus,
		Unknown,
	}
}
