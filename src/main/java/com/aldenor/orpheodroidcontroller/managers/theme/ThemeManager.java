package com.aldenor.orpheodroidcontroller.managers.theme;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;

import java.util.HashMap;

/**
 * The Class ThemeManager.
 */
public class ThemeManager {
	
	/** The instance. */
	private static ThemeManager instance = null;
	
	/** The theme properties. */
	private HashMap<String, String> themeProperties = new HashMap<String, String>();

	/** The theme assets. */
	private HashMap<String, String> themeAssets = new HashMap<String, String>();

	/**
	 * Gets the single instance of ThemeManager.
	 *
	 * @return single instance of ThemeManager
	 */
	public static ThemeManager getInstance() {
		if( instance == null ) {
			instance= new ThemeManager();
		}
		return instance;
	}
	
	/**
	 * Instantiates a new theme manager.
	 */
	private ThemeManager(){}
	
	/**
	 * Inits the.
	 *
	 * @param app the app
	 */
	public void init( Application app) {
		
		// Both maps are replaced first, so nothing from a previously loaded app remains; a null
		// app leaves the theme empty.
		themeProperties = new HashMap<String, String>();
		themeAssets = new HashMap<String, String>();

		if( app != null 	&& 
			app.getApplicationMetadata() != null && 
			app.getApplicationMetadata().getConfigList() != null ) {
			
			// Configs are applied in list order, so a later property name or asset usage
			// overwrites an earlier one.
			for (Config config : app.getApplicationMetadata().getConfigList()) {
				
				if( config.getPropertySet() != null && config.getPropertySet().getList() != null) {
					for( Property prop : config.getPropertySet().getList() ) {
						addProperty(prop.getName(), prop.getProperty());
					}
				}
				if( config.getAssetRefList() != null ) {
					for (AssetRef ref : config.getAssetRefList()) {
						// The asset list is iterated without a null check, so it must be non-null
						// whenever a config has asset refs. Only the first source's URI is stored.
						for( Asset asset : app.getAssetList() ) {
							if( ref.getId().equals(asset.getId()) && asset.getSourceList() != null && asset.getSourceList().size() > 0 && asset.getSourceList().get(0) != null) {
								addAssetUri( ref.getUsage(), asset.getSourceList().get(0).getUri());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds the property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void addProperty( String name, String value ) {
		themeProperties.put(name, value);
	}
	
	/**
	 * Adds the asset uri.
	 *
	 * @param usage the usage
	 * @param uri the uri
	 */
	public void addAssetUri(String usage, String uri ) {
		themeAssets.put(usage, uri);
	}
	
	/**
	 * Gets the property.
	 *
	 * @param name the name
	 * @return the property
	 */
	public Integer getProperty( String name ) {
		// Returns null when the name is absent or the value is not a plain integer: "12" gives 12,
		// "12px" gives null.
		Integer ret = null;
		if( themeProperties != null && themeProperties.containsKey(name)) {
			try {
				ret = Integer.parseInt(themeProperties.get(name));
			} catch (Exception e ) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Gets the property string.
	 *
	 * @param name the name
	 * @return the property string
	 */
	public String getPropertyString( String name ) {
		String ret = null;
		if( themeProperties != null && themeProperties.containsKey(name)) {
			try {
				ret = themeProperties.get(name);
			} catch (Exception e ) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Gets the asset uri.
	 *
	 * @param usage the usage
	 * @return the asset uri
	 */
	public String getAssetUri( String usage ) {
		String ret = null;
		if( themeAssets != null && themeAssets.containsKey(usage)) {
			ret = themeAssets.get(usage);
		}
		return ret;
	}
	
	/**
	 * Checks if is property.
	 *
	 * @param name the name
	 * @return true, if is property
	 */
	public boolean isProperty( String name ) {
		// parseBoolean gives true only for "true" in any case. Absent names and other values give
		// false.
		boolean ret = false;
		if( themeProperties != null && themeProperties.containsKey(name)) {
			try {
				ret = Boolean.parseBoolean(themeProperties.get(name));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
