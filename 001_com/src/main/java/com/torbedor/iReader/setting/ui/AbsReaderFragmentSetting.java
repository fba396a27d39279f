package com.torbedor.iReader.setting.ui;

/**
 * Base of the reading settings screens (text, cartoon, PDF, CHM kinds); they keep no presenter.
 */
public class AbsReaderFragmentSetting extends AbsFragmentSetting {
}
