package com.lanvino.common.uiframework.presenters.impl;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.Html;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class AboutScreenPresenter extends AbstractPresenter {

    private String mAboutUrl0;
    private String mAboutUrl1;
    private String mAboutUrl2;

	private String versionStr;
	private List<AboutText> mData = new LinkedList<AboutText>();

	/**
	 * Settings are fetched from the shared module graph on every call rather than cached, so each
	 * read sees the current values.
	 */
	private ISettingsReader<ESetting> getSettings() { return BriaGraph.INSTANCE.getSettings(); }
	
	@Override
	@MainThread
	public void onCreate() {
		super.onCreate();
		
        // These must be read before initDataList runs, because the URL builders use these fields;
        // a null or blank value makes its builder return null, so no link row is added.
        mAboutUrl0 = getSettings().getStr(ESetting.AboutUrl0);
        mAboutUrl1 = getSettings().getStr(ESetting.AboutUrl1);
        mAboutUrl2 = getSettings().getStr(ESetting.AboutUrl2);
        
        initDataList();
	}
	
	public boolean isUseRawLogoImagesOff() {
		return !getSettings().getBool(ESetting.UseRawLogoImages);
	}
	
	public String getAboutTextColor() {
		return getSettings().getStr(ESetting.ColorAboutText);
	}

	private AboutText getAboutAppName() {
		// The license type is added in parentheses unless FeatureHideLicenseType is on, e.g. "Name
		// (Pro)" when shown and just "Name" when hidden.
		String text = Utils.Build.getLongApplicationName(getContext()) + (getSettings().getBool(ESetting.FeatureHideLicenseType)? "" : " (" + LicenseUtil.getAppBaseLicenseType(getContext()).getLicenseTypeString() + ")");		
		return new AboutText(text);
	}
	
	private AboutText getAboutVersion() {
        // Each call replaces versionStr, discarding anything appended to it earlier.
        versionStr = getString(R.string.tAboutVersion) + " " + Utils.Build.getFullVersion(getContext());
		return new AboutText(versionStr);
	}
	
	private AboutText getAboutBuiltOn() {
		String text = "";
		boolean ssimpleVersionInfo = getSettings().getBool(ESetting.FeatureSimpleVersionInfo);
		if (!ssimpleVersionInfo) {
		    // This appends to whatever versionStr holds at this call. When
		    // FeatureSimpleVersionInfo is on, this branch is skipped and the entry text stays
		    // empty, but initDataList still adds the entry.
		    versionStr += ' ' + getString(Utils.Build.isDebug(getContext()) ? R.string.tDebug : R.string.tRelease);
			// This produces text such as "<date> (SDK <platform>, 64-bit)"; the 64-bit suffix
			// needs both the device and the build's SDK to report 64-bit.
			text = Utils.Build.getBuildDate(getContext()) + " (SDK " + Utils.Build.getBuildPlatform(getContext());
			
			if (Utils.System.is64Bit() && Utils.Build.isSdk64bit(getContext())) {
			    text += ", 64-bit";
			}
			
			text += ")";
		}
		
		return new AboutText(text);
	}

	private AboutText getAboutUrl0() {
        String text = "";

        // A null or whitespace-only URL setting yields no row. If the label resource is blank, the
        // URL itself becomes the link text.
        if (mAboutUrl0 != null && !mAboutUrl0.trim().isEmpty()) {
            text = getString(R.string.tAboutUrl0Label);

            if (text.trim().isEmpty()) {
                text = mAboutUrl0;
            }

            // The text is wrapped as an HTML anchor and parsed with Html.fromHtml, so the row
            // holds a Spanned whose plain text is the label; getUrl depends on that plain text to
            // map a tapped row back to its URL.
            text = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl0, text);
        }

        if (text.trim().isEmpty()) {
            return null;
        } else {
            return new AboutText(Html.fromHtml(text));
        }
    }

    /**
     * The rules are the same as in getAboutUrl0, but for the second URL setting and its label.
     */
    private AboutText getAboutUrl1() {
        String text = "";

        if (mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty()) {
            text = getString(R.string.tAboutUrl1Label);

            if (text.trim().isEmpty()) {
                text = mAboutUrl1;
            }

            text = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, text);
        }

        if (text.trim().isEmpty()) {
            return null;
        } else {
            return new AboutText(Html.fromHtml(text));
        }
    }

    /**
     * The rules are the same as in getAboutUrl0, but for the third URL setting and its label.
     */
    private AboutText getAboutUrl2() {
        String text = "";

        if (mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty()) {
            text = getString(R.string.tAboutUrl2Label);

            if (text.trim().isEmpty()) {
                text = mAboutUrl2;
            }

            text = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, text);
        }

        if (text.trim().isEmpty()) {
            return null;
        } else {
            return new AboutText(Html.fromHtml(text));
        }
    }

	private AboutText getAboutCopyright() {
        boolean hide = shouldShow(EGuiElement.AboutCounterPathCopyRights);

        String aboutCounterpathCopyRightsText = "";

        if (!hide) {
            aboutCounterpathCopyRightsText += getString(R.string.tCopyright) + " " + Utils.Build.getLongVendorName(getContext()) + "\n" + getString(R.string.tAllRights);
        }

        // Later steps overwrite earlier ones: the branding text replaces the default, and the
        // licensors text, when enabled, replaces both. The result is null only if the final text
        // is blank.
        if (getSettings().getBool(ESetting.FeatureGenband)) {
            // this branding uses its own copyright text instead of the default one
            aboutCounterpathCopyRightsText = getString(R.string.tGenbandAboutCopyrightContent);
        }

        if (shouldShow(EGuiElement.AboutCopyRightsLicensors)) {
            aboutCounterpathCopyRightsText = LocalString.getBrandedString(getContext(), getString(R.string.tBrandedAboutCopyrightContent));
            aboutCounterpathCopyRightsText += "\n" + getString(R.string.tAllRights);
        }

        if (aboutCounterpathCopyRightsText.trim().isEmpty()) {
            return null;
        } else {
            return new AboutText(aboutCounterpathCopyRightsText);
        }
    }

	private boolean getAboutOpusWifiVisibility() {
		return ClientConfig.get().getGuiVisibilities().get(EGuiElement.OPUSFB_Wifi) != EGuiVisibility.Hidden || 
			   getSettings().getBool(ESetting.OPUSFBWifi);
	}

	private boolean getAboutOpusVisibility() {
		return ClientConfig.get().getGuiVisibilities().get(EGuiElement.OPUSFB) != EGuiVisibility.Hidden || 
				getSettings().getBool(ESetting.OPUSFBCell);
	}

	private boolean getAboutVP8Visibility() {
		return getSettings().getBool(ESetting.VP8);
	}
	
	private AboutText getAboutOpusText() {
		return new AboutText(getString(R.string.tAbout_opusCodec) + "\n" + getString(R.string.tAllRights));
	}

	private boolean getAboutLibTscVisibility() {
		return getSettings().getBool(ESetting.FeatureTsmTunnel);
	}

	/**
	 * This is true when either element's visibility is exactly Enabled.
	 */
	private boolean getVisibilityAboutCounterPathCopyRights() {
		return shouldShow(EGuiElement.AboutCounterPathCopyRights) || shouldShow(EGuiElement.CoBrandingLogo);
	}
	
	private AboutText getAboutCounterPathCopyRights() {
		return new AboutText(getString(R.string.tAboutCounterPathCopyRights) + "\n" + getString(R.string.tAllRights));
	}

	/**
	 * The order of the add calls is the on-screen order. Optional builders are called once to test
	 * and again to add, so the added row is a freshly built object.
	 */
	private void initDataList() {
		mData.add(getAboutAppName());
		mData.add(getAboutBuiltOn());
		
		// getAboutVersion runs twice here; each run rebuilds versionStr from the version resource,
		// so versionStr ends up holding the second build.
		if(!getAboutVersion().text.trim().isEmpty()) {
			mData.add(getAboutVersion());
		}

		if(getAboutUrl0() != null) {
            mData.add(getAboutUrl0());
        }
		
		if(getAboutUrl1() != null) {
			mData.add(getAboutUrl1());
		}

		if(getAboutUrl2() != null) {
			mData.add(getAboutUrl2());
		}
		
		if(getAboutCopyright() != null) {
			mData.add(getAboutCopyright());
		}

		if(getAboutLibTscVisibility())
		{
			String text = getString(R.string.tAbout_libTsc) + "\n" + getString(R.string.tAllRights); 
			mData.add(new AboutText(text) );
		}
		
		String text = getString(R.string.tAbout_libyuv) + "\n" + getString(R.string.tAllRights); 
		mData.add(new AboutText(text) );
		
		text = getString(R.string.tAbout_libSrtp) + "\n" + getString(R.string.tAllRights);
		mData.add(new AboutText(text) );

		// OpenSSL is the only notice whose rights line is substituted inside the text rather than
		// appended after a newline.
		mData.add(new AboutText(getOpenSslContent()));
		
		mData.add(new AboutText(getString(R.string.tAbout_gsmCodec)) );
		
		text = getString(R.string.tAbout_silkCodec) + "\n" + getString(R.string.tAllRights);
		mData.add(new AboutText(text) );
		
		// A single Opus notice is added if either the cellular or the Wi-Fi variant is visible.
		if(getAboutOpusVisibility() || getAboutOpusWifiVisibility())
		{
			mData.add(getAboutOpusText());
		}
		
		if(getAboutVP8Visibility()) {
			text = getString(R.string.tAbout_vp8content) + '\n' + getString(R.string.tAllRights);
			mData.add(new AboutText(text));
		}
		
		text = getString(R.string.tAbout_WebRtc) + '\n' + getString(R.string.tAllRights);
        mData.add(new AboutText(text));
		
		text = getString(R.string.tAbout_WebSocket) + '\n' + getString(R.string.tAllRights);
        mData.add(new AboutText(text));

        text = getString(R.string.tAbout_T9) + '\n' + getString(R.string.tAllRights);
        mData.add(new AboutText(text));

        text = getString(R.string.tAbout_MultiStateView) + '\n' + getString(R.string.tAllRights);
        mData.add(new AboutText(text));

        mData.add(new AboutText(getString(R.string.tAboutSimpleTooltip)));

        if(getVisibilityAboutCounterPathCopyRights()) {
			mData.add(getAboutCounterPathCopyRights());
		}
	}
	
	private String getOpenSslContent() {
		// replaceAll treats its first argument as a regular expression, so the trailing '.'
		// matches any character.
		return getString(R.string.tAbout_openSsl).replaceAll("All rights reserved.", getString(R.string.tAllRights));
	}

	public boolean shouldShow(EGuiElement elem){
        EGuiVisibility vis = ClientConfig.get().getGuiVisibility(elem);
        // Only Enabled counts as shown; a null visibility or any other value returns false.
        return vis != null && vis == EGuiVisibility.Enabled;
    }

	public ISimpleDataProvider<AboutText> getAboutDataProvider() {
		// The anonymous provider reads mData live instead of a copy, so clean() empties the
		// presenter's own list, and later getUrl calls see it empty.
		return new ISimpleDataProvider<AboutText>() {

			@Override
			public int getItemsCount() {
				if (mData != null) {
					return mData.size();
				}				
				return 0;
			}

			@Override
			public AboutText getItemAt(int index) {
				// The index must lie in 0..size-1; List.get throws IndexOutOfBoundsException
				// otherwise.
				return mData.get(index);
			}

			@Override
			public void clean() {
				mData.clear();
			}
		
		};
	}

	@Nullable
	public Uri getUrl(int listPosition) {
		// A row is mapped to a URL by comparing its plain text with each label resource. Non-link
		// rows, and link rows whose text is the URL itself because the label was blank, give null.
		// A position outside the list throws.
		final AboutText aboutText = mData.get(listPosition);

		if (aboutText.spanned != null) {
			if (String.valueOf(aboutText.getSpanned()).equals(getString(R.string.tAboutUrl0Label))) {
				return Uri.parse(mAboutUrl0);
			} else if (String.valueOf(aboutText.getSpanned()).equals(getString(R.string.tAboutUrl1Label))) {
				return Uri.parse(mAboutUrl1);
			} else if (String.valueOf(aboutText.getSpanned()).equals(getString(R.string.tAboutUrl2Label))) {
				return Uri.parse(mAboutUrl2);
			}
		}

		return null;
	}
	
	public boolean getSocialMediaVisibility() {
		return getSettings().getBool(ESetting.FeatureSocialMediaShare);
	}

    @Override
	@MainThread
	public void onDestroy() {
		super.onDestroy();
		// After clearing, any provider obtained earlier reports zero items.
		mData.clear();
	}
}
