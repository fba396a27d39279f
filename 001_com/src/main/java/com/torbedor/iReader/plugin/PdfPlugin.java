/*
 * Manages the PDF library plugin as plain files. install() unpacks the downloaded archive into the
 * PDF base directory, then copies the library and its JSON config from their outside paths to the
 * inside module path. isInstall(), getCurrVersion() and hasUpdate() all read that inside copy,
 * taking the version from the config's version field. uninstall() deletes the archive, both
 * library copies and the PDF data files.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import app.bookshelf.FileUtils;

public class PdfPlugin extends AbsPlugin {

	public PdfPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public double getCurrVersion() {
		// A missing, empty or unparsable config gives 0; a config without a version field counts
		// as 3.1, and a config holding version 3.2 yields 3.2.
		String config = readConfigFile();
		if(!TextUtils.isEmpty(config)){
			try {
				JSONObject jsonObj = new JSONObject(config);
				String versionStr = jsonObj.optString("version", "3.1");
				return Double.parseDouble(versionStr);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	@Override
	public boolean hasUpdate(double dstVer) {
		boolean retValue = false;
		// Only an installed plugin can have an update; with installed 3.1, a dstVer of 3.2 returns
		// true and a dstVer of 3.1 returns false.
		if(isInstall(0, false)){
			String config = readConfigFile();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(config);
				String versionStr = jsonObj.optString("version", "3.1");
				double version = Double.parseDouble(versionStr);
				if(version < dstVer){
					retValue = true;
				}
			} catch (Exception e) {
			}
		}
		
		return retValue;
		
	}

	@Override
	public boolean isInstall(double dstVer, boolean isVerfyMD5) {
		String inside_pdf_path = PATH.getInsidePdfLibPath();
		File inside_path = new File(inside_pdf_path);
		boolean retValue = true;
		// dstVer 0 accepts any version, so only the inside library file must exist; otherwise the
		// config version must also equal dstVer exactly.
		if(dstVer == 0){
			if(!inside_path.exists() || !inside_path.isFile()){
				retValue = false;
			}
		}else if(!inside_path.exists() || !inside_path.isFile() || !this.isVersionMatch(dstVer)){
			retValue = false;
		}
		
		return retValue;
	}

	@Override
	public boolean install() {
		boolean retValue = true;
		String strSrc = PluginUtil.getZipPath(pluginId);
		if(FILE.isExist(strSrc)) {
			unzipPlugin(PluginUtil.getZipPath(pluginId));
		}
		// Everything after unzipping depends on the library at the outside path; if it is absent
		// or either copy returns a negative value, install reports false.
		if(FILE.isExist(PATH.getPdfLibOutsidePath())){
			String pdf_lib = PATH.getInsidePdfLibPath();
			if(FILE.isExist(pdf_lib)) {
				FILE.delete(pdf_lib);
			}
			FILE.createDir(PATH.getInsidePdfModulePath());
			if(FILE.copy(PATH.getPdfLibOutsidePath(), pdf_lib) >= 0) {
				if(FILE.isExist(PATH.getInsidePdfPluginConfigPath())) {
					FILE.delete(PATH.getInsidePdfPluginConfigPath());
				}
				if(FILE.copy(PATH.getPdfPluginConfigPath(), PATH.getInsidePdfPluginConfigPath()) >= 0) {
					// The outside config is deleted only after its copy succeeded.
					FILE.delete(PATH.getPdfPluginConfigPath());
				}else{
					retValue = false;
				}
				
			}else{
				retValue = false;
			}
		}else{
			retValue = false;
		}
		
		return retValue;
	}

	@Override
	public boolean uninstall() {
		boolean retValue = true;
			String dstPath = PluginUtil.getZipPath(pluginId);
			File file = new File(dstPath);
			if(file.exists() && file.isFile()){
				FILE.delete(dstPath);
			}
			String libPath = PATH.getInsidePdfLibPath();
			file = new File(libPath);
			// The outside library and the data files are removed only when the inside library was
			// present; otherwise only the archive is removed and false is returned.
			if(file.exists() && file.isFile()){
				FILE.delete(libPath);
				String soPath = PATH.getPdfLibOutsidePath();
				if(FILE.isExist(soPath)) {
					FILE.delete(soPath);
					
					File pdfDataFilesDir = new File(PATH.getPdfDataFilesDir());
					if(pdfDataFilesDir.exists())
						try {
							FileUtils.deleteChildren(pdfDataFilesDir);
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}else{
				retValue = false;
			}
		
		return retValue;
	}

	private boolean isVersionMatch(double verisionF){
		double version = getCurrVersion();
		// 0 is what getCurrVersion returns for an unreadable config, so it never matches.
		if(version == 0){
			return false;
		}else{
			return version == verisionF;
		}
	}
	
	private String readConfigFile(){
		String path = PATH.getInsidePdfPluginConfigPath();
		File file = new File(path);
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		if(file.exists()){
			try {
				is = new FileInputStream(file);
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count = 0;
				int len = 0;
				// Reads the whole file in 512-byte chunks; a missing or empty file or any read
				// error gives null, which getCurrVersion turns into 0.
				while((len = is.read(buffer, 0, buffer.length)) > 0){
					bos.write(buffer, 0, len);
					count += len;
				}
				
				if(count > 0){
					return new String(bos.toByteArray(), "UTF-8");
				}
			} catch (Exception e) {
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(bos != null){
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;
	}
	
	private boolean unzipPlugin(String downloadPath){
		ZipUtil zip = new ZipUtil();
		return zip.unzip(downloadPath, PATH.getPdfBaseDir(), true);
	}
}
