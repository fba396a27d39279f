/*
 * Plugin-side service that the host calls with a piece of text, plus two settings the plugin
 * reports.
 */
package com.torbedor.iReader.Plug.Service;

/** Extracts a document-feature string from a piece of book text for recommendations. */
public interface IPlugDFService {
	String getFeatureStr(String text);

	boolean getDocDirction();

	int getDocStrLen();
}
