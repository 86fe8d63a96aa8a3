package com.oblario.GameBoost.WtUDID;

/**
 * Handed in by initialize's caller, the game's scripts. DeviceIdResolver only tests it for null:
 * the id itself reaches the game through GameBoostAndroidPlatform.SetAdvertisingID.
 */
public interface DeviceIdCallback {
}
