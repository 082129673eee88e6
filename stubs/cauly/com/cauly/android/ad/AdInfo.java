/*
 * Stand-in for the ad SDK's AdInfo, written so the app compiles without the SDK. It is not the
 * SDK and shows no ads: it only keeps the settings it is given.
 */
package com.cauly.android.ad;

public class AdInfo {
	private String appCode, chargeType, category, adType, animation, uiEffect, closeButton;
	private int rotateSeconds;
	private boolean debug;

	public AdInfo() {
	}

	public void initData(String appCode, String chargeType, String category, String adType,
			String animation, String uiEffect, String closeButton, int rotateSeconds, boolean debug) {
		this.appCode = appCode;
		this.chargeType = chargeType;
		this.category = category;
		this.adType = adType;
		this.animation = animation;
		this.uiEffect = uiEffect;
		this.closeButton = closeButton;
		this.rotateSeconds = rotateSeconds;
		this.debug = debug;
	}
}
