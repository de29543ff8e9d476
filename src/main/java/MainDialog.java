import Forms.MainForm;
import Forms.SetupWizard;

import Syncronization.Settings.Settings;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;

import javax.swing.UIManager;

public class MainDialog {

	/**
	 * Starts the program: sets up the main form, runs the setup wizard when
	 * needed and shows the form.
	 */
	public static void main(final String[] args)
	{
		try
		{
			// Use look and feel from OS
			String lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
			javax.swing.UIManager.setLookAndFeel(lookAndFeelClassName);
		} catch (Exception e)
		{
		}

		// Stop if the startup check fails
		if (!MainForm.checkSingleInstance(args))
		{
			return;
		}
		// Any argument equal to "-synchonce" turns on the service flag; a null args array leaves
		// it off.
		boolean asService = args != null && Arrays.asList(args).contains("-synchonce");

		MainForm mainForm = new MainForm(asService);	
		// The form stays hidden until layout and placement are done, so the wizard runs before
		// anything is shown.
		mainForm.setVisible(false);

		Settings settings = MainForm.loadSettings();

		if (!settings.isWizardRan())
		{
			// disable form
			mainForm.setControlsEnabled(false, false);
			// The wizard runs only when settings record that it has not run yet; the form's
			// controls are disabled for that span and enabled afterwards.
			SetupWizard.runSetup(settings, mainForm);
			// close form for wizard
			mainForm.clearOwnedWindow();
			// enable form
			mainForm.setControlsEnabled(true, false);
		}

		mainForm.pack();

		// enforce a minimum width
		if (mainForm.getWidth() < 550)
			mainForm.setSize(550, mainForm.getHeight());

		// This puts the window in a central location rather than top left
		// corner
		mainForm.setLocationRelativeTo(null);

		// Place the window at one eighth of the free screen space
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension scr = toolkit.getScreenSize();
		// This overrides the centering above. Example: a 1920-wide screen and a 550-wide form give
		// x = (1920 - 550) / 8 = 171.
		mainForm.setLocation((scr.width - mainForm.getWidth()) / 8,
				(scr.height - mainForm.getHeight()) / 8);
		// fix window from getting resized
		mainForm.setResizable(false);
		
		mainForm.markRestartPending();


		// Don't show form if minimize settings are active on load.
		if (!MainForm.loadSettings().isMinimizeOnStart())
		{
			// The settings are read again here, so the minimize flag is taken after the wizard may
			// have changed it.
			mainForm.setVisible(true);
		}

		mainForm.syncButton.requestFocus();

	}
}
