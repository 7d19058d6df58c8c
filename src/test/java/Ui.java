import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Does what a user does with the applet's window: presses buttons, picks files in the chooser,
 * answers dialogs and double-clicks rows, and reads the rows' icons.
 */
class Ui
{
	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** A click runs on the event thread and may open a modal dialog there, so it is not waited on. */
	static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	static void choose(UploadApplet applet, AbstractButton button, File... files) throws Exception
	{
		click(button);
		waitFor(() -> applet.fc.isShowing(), "the file chooser");
		SwingUtilities.invokeAndWait(() -> applet.fc.setCurrentDirectory(files[0].getParentFile()));
		// The chooser lists the folder in the background and clears the selection once it has.
		BasicDirectoryModel listed = ((BasicFileChooserUI)applet.fc.getUI()).getModel();
		waitFor(() -> Arrays.stream(files).allMatch(listed::contains), "the chooser to list the files");
		SwingUtilities.invokeAndWait(() ->
		{
			applet.fc.setSelectedFiles(files);
			applet.fc.approveSelection();
		});
	}

	/** The open message or option dialog, or null. */
	static JOptionPane dialog()
	{
		for (Window window : Window.getWindows())
		{
			if ((window.isShowing()) && (window instanceof JDialog) && (((JDialog)window).getContentPane().getComponent(0) instanceof JOptionPane))
			{
				return (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	/**
	 * Waits for a dialog, presses the named button and returns the message, followed by the
	 * choices where the dialog names its own.
	 */
	static String answer(String button) throws Exception
	{
		waitFor(() -> dialog() != null, "a dialog to answer " + button);
		JOptionPane pane = dialog();
		AbstractButton pressed = button(pane, button);
		// Showing the dialog queues an event that clears its answer; it is queued once the tree lock is free.
		synchronized (pane.getTreeLock())
		{
		}
		SwingUtilities.invokeAndWait(pressed::doClick);
		Object[] options = pane.getOptions();
		return pane.getMessage() + ((options == null) ? "" : " " + Arrays.toString(options));
	}

	static AbstractButton button(Container container, String text)
	{
		for (Component child : container.getComponents())
		{
			if ((child instanceof AbstractButton) && (text.equals(((AbstractButton)child).getText())))
			{
				return (AbstractButton)child;
			}
			if (child instanceof Container)
			{
				AbstractButton found = button((Container)child, text);
				if (null != found)
				{
					return found;
				}
			}
		}
		return null;
	}

	static void doubleClick(UploadApplet applet, int row) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			JList list = applet.filelist.getJList();
			Point at = list.indexToLocation(row);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x + 2, at.y + 2, 2, false));
		});
	}

	/** The rows' icons as the list draws them: done, skip or blank. */
	static String icons(UploadApplet applet) throws Exception
	{
		List<String> icons = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() ->
		{
			JList list = applet.filelist.getJList();
			for (int row = 0; row < list.getModel().getSize(); row++)
			{
				Icon icon = ((JLabel)list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row, false, false)).getIcon();
				icons.add((icon == applet.iconDone) ? "done" : (icon == applet.iconSkip) ? "skip" : "blank");
			}
		});
		return icons.toString();
	}

	/**
	 * Cancels the runs and closes the dialogs that a test left open, then the windows; returns
	 * whether there were any.
	 */
	static boolean closeAll(List<UploadApplet> applets) throws Exception
	{
		boolean[] left = {false};
		waitFor(() ->
		{
			JOptionPane pane = dialog();
			boolean open = (null != pane);
			if (open)
			{
				SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(pane).setVisible(false));
			}
			for (UploadApplet applet : applets)
			{
				if (applet.isTaskRunning())
				{
					open = true;
					click(applet.cancelButton);
				}
			}
			left[0] |= open;
			return !open;
		}, "the applets to stop");
		for (UploadApplet applet : applets)
		{
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(applet).dispose());
		}
		return left[0];
	}
}
