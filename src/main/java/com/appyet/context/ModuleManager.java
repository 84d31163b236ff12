/*
 * Builds the module list from the settings' Modules array and keeps the active module id. The id
 * starts as the first listed module's id, or 0 when none are listed.
 */
package com.appyet.context;

import com.appyet.data.Module;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules the settings list, and which one is active.
 */
public class ModuleManager {
	public final List<Module> modules = new ArrayList<>();
	public long activeModuleId;

	public ModuleManager(ConfigManager config) {
		JSONArray list = config.json.optJSONArray("Modules");
		// A missing Modules array leaves the list empty.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// A missing Id becomes 0; a missing Name or Url becomes an empty string.
			modules.add(new Module(item.optLong("Id"), item.optString("Name"), item.optString("Url")));
		}
		if (!modules.isEmpty()) {
			activeModuleId = modules.get(0).id;
		}
	}

	public Module getModule(long id) {
		for (Module module : modules) {
			if (module.id == id) {
				return module;
			}
		}
		// Null for an unknown id.
		return null;
	}

	public void setActiveModule(long id) {
		// The id is not checked against the list.
		activeModuleId = id;
	}
}
