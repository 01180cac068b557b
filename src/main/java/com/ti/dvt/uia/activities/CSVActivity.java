/*
 * Lets the user pick a CSV file in a file dialog, passes its path to the "CSVFileReader" data
 * processor, starts the analysis and brings the "Log" view to the front. The context-menu entry,
 * the "Properties..." button and postAddDataProvider all run the same openFile flow. csvFileName
 * is the state they share: config_fileDialog sets it to the chosen absolute path, or back to empty
 * on cancel, and openFile does nothing while it is empty.
 */
package com.ti.dvt.uia.activities;

import com.ti.dvt.analysis.framework.AnalysisPlugin;
import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.control.engine.types.ConfigButton;
import com.ti.dvt.control.engine.types.ConfigFile;
import com.ti.dvt.control.engine.types.Configure;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.IRun;
import com.ti.dvt.control.engine.types.Property;
import com.ti.dvt.control.engine.types.ViewShow;

import java.io.File;

public class CSVActivity extends DataProviderActivity {

	private String m_name = "Java CSV Viewer";
    private String viewName = "Log";
    private Configure m_configure;
    private ContextMenu m_contextMenu;

    private String csvFileName = "";

    private ConfigFile m_configFile;

	public CSVActivity() {
		// m_name is set by its field initializer before this body runs, so the activity name is
		// "Viewers-Java/Java CSV Viewer".
		dvt_activity_name = "Viewers-Java/" + m_name;
		dvt_activity_description = "Opens a CSV file.";
		dataProviderName = "CsvViewer";
		setProperty("dvt.data.type", "CSV");
		// Called last, after the name, description, provider name and data type are set.
		create();
	}

	protected void createContextMenu() throws Exception {
        m_contextMenu = makeContextMenu();

        ContextMenu openFileMenu = new ContextMenu() {
            public void run() {
                try {
					openFile();
				}catch(Exception e) {
					e.printStackTrace();
				}
            }
        };
        openFileMenu.setText("Open File...");
        m_contextMenu.add(openFileMenu);
        // Executed only after the "Open File..." entry has been added to the menu.
        m_contextMenu.execute();
    }

    protected void createConfigurationActions() {
        m_configure = new Configure();

        // Add the configuration buttons.
        ConfigButton button = new ConfigButton();
        button.setText("Properties...");
        // Despite its label, this button reruns the same file dialog and load as the context-menu
        // entry.
        button.addRun(new IRun() {
            public void run() {
                try {
					openFile();
				}catch(Exception e) {
					e.printStackTrace();
				}
            }
        });
        m_configure.addWidget(button);

        // Make the configure action visible.
        addConfigure(m_configure);
    }

	@Override
	protected void preAddDataProvider() throws Exception {
        Property property = new Property();
        property.setName("name");
        // Uses whatever csvFileName holds at this point; it is filled in later, by the dialog that
        // postAddDataProvider opens.
        property.setValue(getName() + " - " + new File(csvFileName).getName());
        property.execute();
    }

    protected void postAddDataProvider() throws Exception {
        // Let the user pick a file and load it.
        openFile();

        // Set the general options for the view.
        Property property = new Property();
        property.setAnalysisFeature(getDataProvider());
        property.setView(viewName);
        property.setName("General:Reference field");
        property.setValue("Time");
        property.execute();
    }

    /**
     * Opens a file from the file system and starts loading the data.
     */
    protected void openFile() throws Exception {
        config_fileDialog();

        // Empty after a cancelled dialog, so cancelling leaves the provider, its file and its view
        // as they were.
        if (csvFileName.length() > 0) {
            // Set the file name.
            Property property = new Property();
            property.setAnalysisFeature(getDataProvider());
            property.setDataprocessor("CSVFileReader");
            property.setName("File Name");
            property.setValue(csvFileName);
            property.execute();

            // Start data analysis.
            AnalysisPlugin.getDefault().startAnalysisFeature(getDataProvider(), null);

            // Bring the data provider's view to the foreground.
            ViewShow viewShow = new ViewShow();
            viewShow.setAnalysisFeature(getDataProvider());
            viewShow.setView(viewName);
            viewShow.execute();

            // Turn on the "Row count" column.
            property.setView(viewName);
            property.setName("General:Row count column");
            property.setValue("true");
            property.execute();
        }
    }

    /**
     * Shows a file dialog to get the name of the CSV file.
     *
     * @throws Exception
     *      If there were any problems in executing the command.
     */
    protected void config_fileDialog() throws Exception {
        m_configFile = new ConfigFile();
        m_configFile.setText("Open File");
        // Starts the dialog on the previously chosen file, if there is one.
        m_configFile.setFile(new File(csvFileName));
        m_configFile.setPath(new File(""));
        m_configFile.setExtensions("*.csv");
        m_configFile.execute();

        // Cleared before the result is read, so a dialog that does not finish leaves the name
        // empty.
        csvFileName = "";

        if (m_configFile.getFinished()) {
            csvFileName = m_configFile.getFile().getAbsolutePath();

        }
    }

    /**
     * The menu exists only if createContextMenu ran; otherwise there is nothing to dispose.
     */
    protected void preDisable() {
        if (m_contextMenu != null) {
            try {
				m_contextMenu.dispose();
			}catch(Exception e) {
				e.printStackTrace();
			}
        }
    }
}
