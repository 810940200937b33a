/*
 * Holds display strings for effects and a few UI texts in one shared map, filled from a JavaScript
 * ReadableMap and read by enum key.
 */
package org.cydera.mustar.util;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.HashMap;
import java.util.Map;

public class EffectNames {
	
	/**
	 * Keys are the raw names from the loaded map; a later load overwrites matching keys and keeps
	 * the rest.
	 */
	private Map<String, String> values = new HashMap<>();
	private static EffectNames instance = new EffectNames();
	
	public enum EffectKey {
		BlackAndWhiteEffectName,
		KaleidoscopeEffectName,
		PulseEffectName,
		WBInverseEffectName,
		SplitScreenEffectName,
		ColoredSplitScreenEffectName,
		MirrorEffectName,
		MirrorTunnelEffectName,
		ChromaticEffectName,
		HeartBeatEffectName,
		PixelEffectName,
		StrobeEffectName,
		ThermalEffectName,
		BrokenMirrorEffectName,
		ASCIIEffectName,
		LightTunnelEffectName,
		CarouselEffectName,
		CenterOutEffectName,
		ColoredSplitScreen2EffectName,
		DoubleMirrorEffectName,
		Pulse2EffectName,
		RevealAllEffectName,
		ShadesEffectName,
		BattleShareHeaderText,
		EffectEditorHint
		;
		
		/**
		 * The lookup key is exactly the constant's name, so the JavaScript map must use these
		 * spellings.
		 */
		private final String key = name();
	}
	
	public static EffectNames getInstance() {
		return instance;
	}
	
	private EffectNames() {
	}
	
	public void load(ReadableMap map) {
		ReadableMapKeySetIterator it = map.keySetIterator();
		while (it.hasNextKey()) {
			String key = it.nextKey();
			String value = map.getString(key);
			values.put(key, value);
		}
	}
	
	public String get(EffectKey key) {
		// Returns null for a key that was never loaded.
		return values.get(key.key);
	}
}
