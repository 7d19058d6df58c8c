/*
 * Uploads user-picked files and directories to a server in fixed-size blocks, one multipart HTTP
 * POST per block, from a Swing applet. FileList keeps two queues: clist holds newly picked nodes
 * waiting for a server CHECK request, and list holds the rows the worker walks by index, with byte
 * totals for the progress bars. UploadTask runs on a worker thread. It first drains the check
 * queue, asking the user about overwrite or resume conflicts, then reads each queued file block by
 * block, sends it with offset and checksum, and acts on the server's bracket-tagged reply. Button
 * clicks and list double-clicks on the event thread steer the run only through flags the worker
 * polls (pause, cancel, skip, recheck) and through the blockclick field. init builds the list
 * before the GUI that embeds it, then reads the applet parameters and resolves the post URL.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class UploadApplet extends JApplet implements ActionListener
{
	/**
	 * Set from the "debug" applet parameter; when true, raw server replies, the fetched page and
	 * extra details are shown in error dialogs.
	 */
	boolean           	DEBUGMODE = false;
    JButton           	openButton, pauseButton, cancelButton, addButton;
    JProgressBar      	progressBar, overallBar;
	Color				colorProgressRun, colorProgressStop, colorProgressDone;
    JLabel				statusText, filenameText, timerText, sizeText;
    JLabel				ctimerText, csizeText;
	JPanel				totalProgPanel;
	ImageIcon         	iconDone, iconSkip, iconBlank;
	String				postURL;
	/**
	 * Read from the "blockSize" parameter; it sizes the read buffer, so it is the largest number
	 * of file bytes sent in one request.
	 */
	int					block_size;
	/**
	 * transID comes from the [COUNTER] tag of the page fetched by getPostURL and is appended to
	 * every form field name sent to the server.
	 */
	String				sessionID, transID, destination;
	/**
	 * Incremented before every request; a reply is accepted only when its RESPONSE_ID tag equals
	 * the current value, otherwise the request is repeated.
	 */
	long				responseID;
	Random				randGenerator;
    JFileChooser      	fc;
	FileList			filelist;
	/**
	 * blockclick is held true while a button action is being handled, while a Pause or Cancel
	 * waits for the worker to stop, and during init, so further button clicks and list
	 * double-clicks are ignored; UploadTask.run clears it when the worker ends. ispaused is set
	 * when the worker stops in a resumable state.
	 */
	boolean				blockclick, ispaused;
	/**
	 * A new UploadTask and Thread are made for every start or resume; isTaskRunning judges only by
	 * whether this thread is alive.
	 */
	private UploadTask	task;
	private Thread 		worker;
	
	/**
	 * Owns the upload queue shared by the event thread and the worker: the display model list, the
	 * check queue clist, the current and pending row indices, and the queued and transferred byte
	 * totals.
	 */
	class FileList
	{	
		/**
		 * One picked file. status is -1 while pending, 1 once nextFile records a success and 0
		 * once it records a failure or a skip; oldStatus keeps the last status other than -1.
		 * queuePos is the node's row index in list, or -1 while it is only in the check queue.
		 */
		class FileNode
		{
	        protected File 		file;
			protected String	filename, path;
			protected long		block_offset, size;
			protected int 		queuePos, status, conflict_full, conflict_partial, oldStatus;
			protected boolean	skip, toBeChecked;
		
			/**
			 * Size and name are read from the File once, here; a null file gives size 0 and an
			 * empty name. pt is the relative directory prefix built by createNodes, ending in "/"
			 * or empty.
			 */
			public FileNode(File fn, String pt)
			{
				file = fn;
				path = pt;
				if (null != file)
				{
					size = file.length();
					filename = file.getName();
				}
				else
				{
					size = 0;
					filename = "";
				}
				block_offset = 0;
				conflict_full = -1;
				conflict_partial = -1;
				skip = false;
				queuePos = -1;
				status = -1;
				oldStatus = -1;
				toBeChecked = false;
			}
			
			public long getSize()		{ return size; }
			public String getFileName()	{ return filename; }
			public String getPath()		{ return path; }
			public void setConflictFull(int cf)			{ conflict_full = cf; }
			public int getConflictFull()				{ return conflict_full; }
			public void setConflictPartial(int cp)		{ conflict_partial = cp; }
			public int getConflictPartial()				{ return conflict_partial; }
			public void setSkip(boolean mask)			{ skip = mask; }
			public boolean getSkip()					{ return skip; }
			public void setToBeChecked(boolean tbc)		{ toBeChecked = tbc; }
			public boolean isToBeChecked()				{ return toBeChecked; }
			/**
			 * Setting -1 leaves oldStatus alone, so a recorded outcome survives being cleared:
			 * setStatus(1) then setStatus(-1) leaves status -1 and oldStatus 1, which setSkip
			 * later uses to restore the row.
			 */
			public void setStatus(int st)
			{
				if (-1 != st)
				{
					oldStatus = st;
				}
				status = st;
			}
			public int getStatus()						{ return status; }
			public int getOldStatus()					{ return oldStatus; }
			public void setQueuePos(int pos)			{ queuePos = pos; }
			public int getQueuePos()					{ return queuePos; }
			public void setOffset(long offset)			{ block_offset = offset; }
			public long getOffset()						{ return block_offset; }
			public File getFile()						{ return file; }
		}
		
		/**
		 * Draws each row as path plus name. The icon is blank while the node awaits a check, the
		 * skip icon for a skipped or failed row, the done icon for status 1, and blank for a
		 * pending row. Selection is drawn navy, and the row at currFile grey.
		 */
		class FileCellRenderer extends JLabel implements ListCellRenderer
		{
			protected Color	highlightColor, activeColor;
		
			public FileCellRenderer()
			{
				setOpaque(true);
				setHorizontalAlignment(LEFT);
				setVerticalAlignment(CENTER);
				setIconTextGap(2);
				highlightColor = new Color(0, 0, 128);
				activeColor = new Color(192, 192, 192);
				setFont(new Font("Helvetica", Font.PLAIN, 10));
			}
		
			public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus)
			{
				// The only null element is the placeholder row added by the FileList constructor;
				// it is drawn as a blank white line.
				FileNode n = (FileNode)value;
				if (null == n)
				{
					setText(" ");
					setIcon(iconBlank);
					setBackground(Color.white);
					setForeground(Color.white);
					return this;
				}
				setText(n.getPath() + n.getFileName());
				if (n.isToBeChecked())
				{
					setIcon(iconBlank);
				}
				else if ((n.getSkip()) || (0 == n.getStatus()))
				{
					setIcon(iconSkip);
				}
				else if (1 == n.getStatus())
				{
					setIcon(iconDone);
				}
				else
				{
					setIcon(iconBlank);
				}
				// Selection takes precedence over the grey marking, so the row the worker is on
				// looks like any selected row while selected.
				if (isSelected)
				{
					setBackground(highlightColor);
					setForeground(Color.white);
				}
				else if (filelist.getFileNum() == index)
				{
					setBackground(activeColor);
					setForeground(Color.black);
				}
				else
				{
					setBackground(Color.white);
					setForeground(Color.black);
				}
		        return this;
			}
		}
		
		/**
		 * currFile indexes list, and nextFile is a pending jump target or -1. size is the byte
		 * total of queued, non-skipped files, and transferred is the bytes of finished ones; the
		 * overall bar shows transferred out of size. The worker and the event thread both change
		 * them, so they change under this list's lock.
		 */
		protected int		currFile, nextFile;
		protected long		size, transferred;
		/**
		 * list backs the JList and holds rows in upload order; clist is a first-in, first-out
		 * check queue that is only read and removed at index 0.
		 */
		protected DefaultListModel	list = new DefaultListModel();
		protected Vector<FileNode>	clist = new Vector<FileNode>(10,10);
		protected JList 	jlist;
		/**
		 * When true, the next addToList clears both lists, the counters and the progress widgets
		 * before adding.
		 */
		protected boolean	reset;
		
		/**
		 * Starts with reset set and one null placeholder row, so the list shows a blank line until
		 * the first addToList clears it.
		 */
		public FileList()
		{
			currFile = 0;
			nextFile = -1;
			size = 0;
			transferred = 0;
			reset = true;
			list.addElement(null);
		}
		
		/**
		 * Only sets the flag; clearing is deferred to the next addToList, so after a cancel the
		 * finished rows stay visible until new files are picked.
		 */
		public void resetList()	{ reset = true; }
		
		/**
		 * Clears both queues, the counters and the progress widgets, and hides the total panel;
		 * addToList is its only caller.
		 */
		protected void resetData()
		{
			list.removeAllElements();
			clist.removeAllElements();
			currFile = 0;
			nextFile = -1;
			size = 0;
			transferred = 0;
			reset = false;
			totalProgPanel.setVisible(false);
			sizeText.setText(" ");
			timerText.setText(" ");
			filenameText.setText(" ");
			progressBar.setValue(0);
			overallBar.setValue(0);
		}
		
		/**
		 * A double-click is ignored while blockclick is set. Otherwise toggleFile acts on the
		 * clicked row, and when it has put the row back in the check queue it returns true, and
		 * fileToggled then starts a worker or tells the running one to recheck.
		 */
		public void initJList()
		{
			jlist = new JList(list);
			jlist.setFont(new Font("Helvetica", Font.PLAIN, 10));
			FileCellRenderer renderer = new FileCellRenderer();
			jlist.setCellRenderer(renderer);
			jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jlist.setLayoutOrientation(JList.VERTICAL);
			jlist.setBackground(Color.white);
			jlist.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (blockclick == true)
					{
						return;
					}
					JList list = (JList)e.getSource();
					if (e.getClickCount() == 2)
					{
						int index = list.locationToIndex(e.getPoint());
						if (toggleFile(index))
						{
							fileToggled();
						}
					}
				}
			});
		}
		
		public JList getJList()
		{
			return jlist;
		}
		
		/**
		 * -1 redraws the whole list. For one row, setting the element to itself fires a change
		 * event for that row only. Indices past the end are ignored, as happens with currFile
		 * after the last row.
		 */
		public void updateUI(int index)
		{
			if (-1 == index)
			{
				jlist.updateUI();
			}
			else if (index < list.size())	// Save the resources of updating the entire list
			{
				list.set(index, list.get(index));	// Triggers an update of the renderer component
			}
		}
		
		/**
		 * Each picked entry is expanded by createNodes into the check queue with an empty path
		 * prefix; nothing reaches list until checkNewFiles queues it.
		 */
		public void addToList(File[] fileRes)
		{
			if (reset == true)
			{
				resetData();
			}
			for (int key=0; key < fileRes.length; key++)
			{
				createNodes(fileRes[key], "");
			}
		}
		
		/**
		 * Synchronized with setSkip so the byte totals are not changed from both threads at once.
		 * The outcome is recorded only for a row still pending: success adds its size to
		 * transferred, failure sets status 0 and removes its size from the total, unless the row
		 * is skipped and so already excluded. With rows of 100 and 200 bytes and a failed first
		 * row, size goes from 300 to 200. The old and new rows are then redrawn, and getFile may
		 * jump elsewhere.
		 */
		public synchronized File nextFile(boolean success)
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					if (n.getStatus() == -1)
					{
						if (success == true)
						{
							if (!n.getSkip())
							{
								transferred += n.getSize();
							}
							n.setStatus(1);
						}
						else
						{
							if (!n.getSkip())
							{
								size -= n.getSize();
							}
							n.setStatus(0);
						}
					}
				}
				updateUI(currFile);		// Trigger update
				++currFile;
				updateUI(currFile);		// Trigger update
			}
			return getFile();
		}
		
		/**
		 * Applies a pending jump set by queueFile, then returns the row's file, or null past the
		 * end or on the placeholder, which ends the worker's loop.
		 */
		public File getFile()
		{
			if (nextFile >= 0)
			{
				currFile = nextFile;
				nextFile = -1;
			}
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getFile();
				}
			}
			return null;
		}
		
		/**
		 * The check-queue getters all read the head node, the one checkNewFiles is currently
		 * asking the server about.
		 */
		public File getCheckFile()
		{
			if (clist.size() > 0)
			{
				FileNode n = clist.get(0);
				if (n != null)
				{
					return n.getFile();
				}
			}
			return null;
		}
		
		public String getFilePath()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getPath();
				}
			}
			return null;
		}
		
		public String getCheckFilePath()
		{
			if (clist.size() > 0)
			{
				FileNode n = clist.get(0);
				if (n != null)
				{
					return n.getPath();
				}
			}
			return null;
		}
		
		public long getTransferred()	{ return transferred; }
		public long getTotalSize()		{ return size; }
		
		/**
		 * Returns 0 when currFile is past the end or on the placeholder row.
		 */
		public long getCurrSize()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getSize();
				}
			}
			return 0;
		}
		
		public long getCheckSize()
		{
			if (clist.size() > 0)
			{
				FileNode n = clist.get(0);
				if (n != null)
				{
					return n.getSize();
				}
			}
			return 0;
		}
		
		public int getFileNum()		{ return currFile; }
		public int getNumFiles()	{ return list.size(); }
		public int getNumCheckFiles()	{ return clist.size(); }
		
		/**
		 * The transfer phase reads the stored overwrite answer from the current row, while
		 * setConflictFull below writes it to the head of the check queue during the check phase.
		 */
		public int getConflictFull()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getConflictFull();
				}
			}
			return -1;
		}
		
		public void setConflictFull(int val)
		{
			if ((clist.size() > 0) && (clist.get(0) != null))
			{
				clist.get(0).setConflictFull(val);
			}
		}
		
		/**
		 * Used for "to all" answers given during a transfer; nodes still in the check queue are
		 * not reached and take their answer from checkNewFiles instead.
		 */
		public void setConflictFullAll(int val)
		{
			for (int pos=0; pos < list.size(); pos++)
			{
				FileNode n = (FileNode)list.get(pos);
				if (n != null)
				{
					n.setConflictFull(val);
				}
			}
		}
		
		public int getConflictPartial()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getConflictPartial();
				}
			}
			return -1;
		}
		
		public void setConflictPartial(int val)
		{
			if ((clist.size() > 0) && (clist.get(0) != null))
			{
				clist.get(0).setConflictPartial(val);
			}
		}
		
		/**
		 * The total is adjusted only for a node that already has a row (queuePos >= 0), because a
		 * node that is only in the check queue has not been counted in size yet.
		 */
		public void setCheckSkip(boolean val)
		{
			if ((clist.size() > 0) && (clist.get(0) != null))
			{
				FileNode n = clist.get(0);
				if (n.getQueuePos() >= 0)	// If queued
				{
					if ((val == true) && (!n.getSkip()))	// val is true and n.skip is false
					{
						size -= n.getSize();
					}
					else if ((val == false) && (n.getSkip()))	// val is false and n.skip is true
					{
						size += n.getSize();
					}
				}
				n.setSkip(val);
			}
		}
		
		/**
		 * For the row the worker is on, a skip request while running only sets the task's doskip
		 * flag, and the worker's nextFile(false) marks the row. Skipping a row with a recorded
		 * outcome restores that outcome: a done row that was re-queued gets status 1 back and its
		 * bytes back in transferred. Otherwise skipping subtracts a counted row from the total,
		 * and unskipping a skipped or failed row adds it back. Any recorded outcome is cleared to
		 * -1, removing a done row's bytes from transferred so it uploads again.
		 */
		public synchronized void setSkip(int num, boolean val)
		{
			if ((num == currFile) && (val == true) && (isTaskRunning()))
			{
				task.skipFile();
			}
			else if (num < list.size())
			{
				FileNode n = (FileNode)list.get(num);
				if ((val == true) && (n.getOldStatus() != -1) && (!n.getSkip()))
				{
					if ((1 == n.getOldStatus()) && (1 != n.getStatus()))
					{
						transferred += n.getSize();
					}
					n.setStatus(n.getOldStatus());
				}
				else
				{
					if ((val == true) && (!n.getSkip()) && (0 != n.getStatus()))
					{
						size -= n.getSize();
					}
					else if ((val == false) && ((n.getSkip()) || (0 == n.getStatus())))
					{
						size += n.getSize();
					}
					if (n.getStatus() != -1)
					{
						if (1 == n.getStatus())
						{
							transferred -= n.getSize();
						}
						n.setStatus(-1);
					}
					n.setSkip(val);
				}
				updateUI(num);	// Trigger update
			}
		}
		
		/**
		 * True for a skipped row and for one that is already done or failed, so the worker passes
		 * over both; false past the end or on the placeholder.
		 */
		public boolean getSkip(int num)
		{
			if (num < list.size())
			{
				FileNode n = (FileNode)list.get(num);
				if (n != null)
				{
					if ((n.getSkip()) || (n.getStatus() != -1))
					{
						return true;
					}
					return false;
				}
			}
			return false;
		}
		
		public boolean getSkip()			{ return getSkip(currFile); }
		
		public int getStatus()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getStatus();
				}
			}
			return -1;
		}
		
		/**
		 * The offset saved for the current row is where a resumed run starts reading; queueFile
		 * resets it to 0 when a row is re-queued.
		 */
		public void setOffset(long offset)
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					n.setOffset(offset);
				}
			}
		}
		
		public long getOffset()
		{
			if (currFile < list.size())
			{
				FileNode n = (FileNode)list.get(currFile);
				if (n != null)
				{
					return n.getOffset();
				}
			}
			return 0;
		}
		
		/**
		 * Moves the head of the check queue into list with the answers from checkNewFiles: full is
		 * the overwrite answer, partial the partial-upload answer, and skip whether to leave the
		 * file out.
		 */
		protected void queueFile(int full, int partial, boolean skip)
		{
			if (clist.size() > 0)
			{
				FileNode n = clist.remove(0);
				if (n != null)
				{
					// A node with no row index is matched by File equality against the existing
					// rows, so picking a file again replaces its row instead of adding a
					// duplicate.
					int pos = n.getQueuePos();
					if (pos == -1)
					{
						for (int key=0; key < list.size(); key++)
						{
							FileNode n2 = (FileNode)list.get(key);
							if ((n2 != null) && (n2.getFile().equals(n.getFile())))
							{
								pos = key;
								n = n2;
								break;
							}
						}
					}
					// A new row gets the answers, takes the next index, and counts toward the
					// total unless skipped.
					if (pos == -1)
					{	// Entry does not exist in list.  Append it.
						n.setConflictFull(full);
						n.setConflictPartial(partial);
						n.setSkip(skip);
						n.setQueuePos(list.size());
						if (!n.getSkip())
						{
							// size is also changed by nextFile and setSkip under this same lock.
							synchronized (this)
							{
								size += n.getSize();
							}
						}
						n.setToBeChecked(false);
						// The row is added on the event thread, which keeps the list's layout; added
						// from this worker thread, the layout could miss it and lose clicks on it.
						final FileNode row = n;
						try
						{
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									list.addElement(row);
								}
							});
						}
						catch (Exception e)	{ }
					}
					else
					{	// Entry exists in list.  Replace it.
						// A re-queued row behind the worker sets a jump to the lowest such index.
						// With the worker on row 5, re-queuing row 2 and then row 1 leaves
						// nextFile at 1; the worker moves to row 1 at its next getFile and reaches
						// row 2 again in order.
						if ((pos < currFile) && ((nextFile == -1) || (nextFile > pos)))
						{
							nextFile = pos;
						}
						// setSkip clears the old outcome or restores it, depending on the new skip
						// answer, and adjusts the totals to match.
						setSkip(pos, skip);
						n.setToBeChecked(false);
						n.setConflictFull(full);
						n.setConflictPartial(partial);
						// A re-queued file is sent again from its first byte.
						n.setOffset(0);
						updateUI(pos);		// Trigger update
					}
				}
			}
			// The total progress panel is shown only once the list holds more than one row.
			if (list.size() > 1)
			{
				totalProgPanel.setVisible(true);
			}
		}
		
		/**
		 * Handles a double-click. It does nothing before the first files are added (reset still
		 * true). A pending row that is not skipped is only marked skipped, and false is returned.
		 * A skipped, done or failed row is put back in the check queue, and true tells the caller
		 * to start or wake the worker.
		 */
		protected boolean toggleFile(int num)
		{
			if ((!reset) && (num < list.size()))
			{
				FileNode n = (FileNode)list.get(num);
				if ((n.getStatus() == -1) && (!n.getSkip()))	// File is queued to be transferred, so skip it
				{
					setSkip(num, true);
					return false;
				}
				n.setQueuePos(num);
				recheckNode(n);
				updateUI(num);	// Trigger update
				return true;
			}
			return false;
		}
		
		protected void removeCheckFile()
		{
			if (0 < clist.size())
			{
				clist.remove(0);
			}
		}
		
		/**
		 * Duplicates are detected by File equality. toBeChecked makes the renderer show the blank
		 * icon until queueFile takes the node.
		 */
		protected void recheckNode(FileNode n)
		{
			// Add the node to the checklist if it is not there already
			for (int key=0; key < clist.size(); key++)
			{
				FileNode n2 = clist.get(key);
				if ((n2 != null) && (n.getFile().equals(n2.getFile())))
				{
					return;
				}
			}
			n.setToBeChecked(true);
			clist.addElement(n);
		}
		
		/**
		 * Walks the selection recursively. Hidden entries and directories that list as null or
		 * empty are passed over, and directory names accumulate into the path: a picked directory
		 * "a" holding "b/c.txt" yields path "a/b/" and name "c.txt". A file already in the check
		 * queue is not added twice, and an exception drops only the entry whose call raised it.
		 */
		protected void createNodes(File fn, String path)
		{
			try
			{
				if ((fn == null) || (fn.isHidden()))
				{
					return;
				}
				if (fn.isDirectory())
				{
					File[] list = fn.listFiles();
					if ((list == null) || (list.length == 0))
					{
						return;
					}
					for (int key=0; key < list.length; key++)
					{
						createNodes(list[key], path + fn.getName() + "/");
					}
				}
				else
				{
					for (int key=0; key < clist.size(); key++)
					{
						FileNode n2 = clist.get(key);
						if ((n2 != null) && (fn.equals(n2.getFile())))
						{
							return;
						}
					}
					FileNode n = new FileNode(fn, path);
					clist.addElement(n);
				}
			}
			catch (Exception e)	{ }
		}
	}

	/**
	 * Lower-case hexadecimal digits indexed by nibble value.
	 */
	final static byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	  };    

	/**
	 * Writes two characters per byte, high nibble first, for the first len bytes. Masking with
	 * 0xFF keeps negative bytes from sign-extending, so {0x1F, -1} gives "1fff".
	 */
	public static String getHexString(byte[] raw, int len) throws UnsupportedEncodingException 
	{
	    byte[] hex = new byte[2 * len];
	    int pos = 0;
	
	    for (int ii = 0; ii < len; ii++) {
	      int v = raw[ii] & 0xFF;
	      hex[pos++] = HEX_CHAR_TABLE[v >>> 4];
	      hex[pos++] = HEX_CHAR_TABLE[v & 0xF];
	    }
	
	    return new String(hex, "ASCII");
	}
	
	/**
	 * One upload run on the worker thread. The event thread steers it only by setting pausetask,
	 * canceltask, doskip and checkfiles, which the worker polls between files, blocks and retries.
	 * Resuming creates a new task, which continues from filelist's currFile and saved offset.
	 */
	class UploadTask implements Runnable
	{
		/**
		 * timerStart and timerEnd bracket the span being measured, timerStored holds the time of
		 * earlier spans, and timerByteCount the bytes sent in the window. Rates are in KB per
		 * second: timerRate over a long window, and ctimerRate over a shorter window that counts
		 * full-size blocks only.
		 */
		long			filesize, block_offset, timerStart, timerEnd, timerStored, timerByteCount;
		double			timerRate, ctimerRate;
		long			ctimerStored, ctimerByteCount;
		long			modDate;
		String			filename, filepath;
		boolean			skipfile, pausetask, canceltask, canresume, active, checkfiles, doskip, success;
		boolean			timerReady, timerUpdate, ctimerReady;
		Date 			dateDiff;
		SimpleDateFormat dateFormat;
		DecimalFormat	byteStrFormat;
	
		// 16-bit checksum of the first numBytes bytes, each weighted by its position (low 8 bits of each product)
		private long getChecksum(byte[] byteArray, long numBytes)
		{
			long chksum, i;

			chksum = 0;
			for(i=0; i < numBytes; i++)
			{
				// Bytes are signed, so a product can be negative; the 0xFF mask still gives 0 to
				// 255. Bytes {1, 2} give 1*1 + 2*2 = 5, and a byte -1 in first position adds 255.
				chksum = (chksum + ((byteArray[(int)i] * (i+1)) & 0xFF)) & 65535;
			}
		    
			return chksum;
		}
		
		/**
		 * Runs the check phase when checkfiles is set, as it is for every new task, and ends with
		 * a status message if that phase fails or is paused. It then resets the rate timers and
		 * walks the rows from filelist, passing over those already settled. Each remaining file is
		 * opened at its saved offset and handed to taskLoop. The loop stops on the end of the
		 * list, a pause, or any failure that was not a skip, and the final message depends on the
		 * last file handled.
		 */
		public void runUpload()
		{
			// Formatting in GMT makes a Date built from a millisecond duration read as elapsed
			// time: 90000 ms prints as "00:01:30".
			dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateDiff = new Date();
			byteStrFormat = new DecimalFormat("0.##");
	
			sizeText.setText(" ");
			timerText.setText(" ");
			csizeText.setText(" ");
			ctimerText.setText(" ");
			// Check existing files first
			if (checkfiles == true)
			{
				// A false return means a pause, a cancel, or a FAILURE reply during checking; the
				// remaining check-queue nodes stay queued for the next run.
				if (checkNewFiles() == false)
				{
					active = false;
					if (pausetask == true)
					{
						if (canceltask == true)
						{
							canresume = false;
							statusText.setText("Upload Stopped");
						}
						else
						{
							canresume = true;
							statusText.setText("Upload Paused");
						}
					}
					else
					{
						canresume = false;
						statusText.setText("Upload Failed");
					}
					return;
				}
				checkfiles = false;
			}
			statusText.setText("Uploading...");
			
			// getFile also applies any jump set while rows were queued.
			File file = filelist.getFile();
			doskip = false;
			updateOverallProgress(0);
			overallBar.setForeground(colorProgressRun);
			timerReady = false;
			ctimerReady = false;
			timerUpdate = false;
			timerStart = System.currentTimeMillis();
			timerEnd = timerStart;
			timerStored = 0;
			timerByteCount = 0;
			timerRate = 0;
			ctimerStored = 0;
			ctimerByteCount = 0;
			ctimerRate = 0;
			// No row exists at the current index, for example when every picked entry was hidden
			// or an empty directory.
			if (null == file)
			{
				active = false;
				filenameText.setText(" ");
				statusText.setText("Upload Failed");
				overallBar.setForeground(colorProgressStop);
				progressBar.setForeground(colorProgressStop);
				displayError("Directory is empty.  Transfer aborted.");
				return;
			}
			skipfile = false;
			success = true;
			
			while (file != null)
			{
				filename = file.getName();
				filepath = filelist.getFilePath();
				filesize = filelist.getCurrSize();
				modDate = file.lastModified();
				// Position in the file to start reading from
				block_offset = filelist.getOffset();
				// Shows the overall figures as if the saved offset of a resumed file were already
				// sent.
				updateOverallProgress(block_offset);
				// Settled rows pass through nextFile(false), which leaves a recorded outcome
				// untouched; a skipped row that is still pending gets status 0.
				if (filelist.getSkip() == true)
				{
					file = filelist.nextFile(false);
					doskip = false;
					updateOverallProgress(0);
					continue;
				}
				
				skipfile = false;
				// success stays false until taskLoop returns true, so a file that fails to open or
				// read counts as failed when nextFile records it.
				success = false;
				// With 512 of 2048 bytes already sent this shows 25; a zero-size file shows 0.
				int percent = (filesize == 0) ? 0 : (int)(block_offset * 100 / filesize);
				progressBar.setValue(Math.max(Math.min(percent, 100), 0));
				progressBar.setForeground(colorProgressRun);
				filenameText.setText("File " + (filelist.getFileNum() + 1) + " of " + filelist.getNumFiles() + ": " + filename);
				updateCurrProgress(block_offset);
				
				FileInputStream iStream;
				try
				{
					iStream = new FileInputStream(file);
					// A skip that moves fewer bytes than asked marks the file failed, and the loop
					// moves on to the next file.
					if ((block_offset > 0) && (iStream.skip(block_offset) != block_offset))
					{
						displayError("Error: Could not move to correct position in file.");
						file = filelist.nextFile(false);
						doskip = false;
						updateOverallProgress(0);
						iStream.close();
						continue;
					}
					percent = (filesize == 0) ? 0 : (int)(block_offset * 100 / filesize);
					progressBar.setValue(Math.max(Math.min(percent, 100), 0));
					// Control the file contents and submit portions to server
					if (taskLoop(iStream) == true)
					{
						// The stream is closed on both branches before the outcome is acted on.
						iStream.close();
						success = true;
						canresume = false;
					}
					else
					{
						iStream.close();
						success = false;
						if (pausetask == true)
						{
							// On a pause the offset is saved so the next task resumes inside this
							// file; break leaves currFile on this row.
							if (canceltask == true)
							{
								canresume = false;
							}
							else
							{
								canresume = true;
							}
							filelist.setOffset(block_offset);
							break;
						}
						canresume = false;
						// skipfile means the user or a stored answer chose to skip, so the loop
						// continues to the next file; any other failure stops the whole run.
						if (skipfile == false)
						{
							break;
						}
					}
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					// The loop then goes on to the recheck and nextFile with success as it stood,
					// false when the open failed.
					displayError("Error: " + getExceptionString(e));
				}
				// Files added during a transfer are checked between files here, as well as before
				// each block inside taskLoop.
				if (checkfiles == true)
				{
					if (checkNewFiles() == false)
					{
						// The file just handled keeps its outcome, so Resume goes on with the next one.
						filelist.nextFile(success);
						active = false;
						success = false;
						if (pausetask == true)
						{
							if (canceltask == true)
							{
								canresume = false;
							}
							else
							{
								canresume = true;
							}
						}
						else
						{
							canresume = false;
						}
						break;
					}
					statusText.setText("Uploading...");
					checkfiles = false;
				}
				// Records this file's outcome and advances; the returned file may be a re-queued
				// row behind this one.
				file = filelist.nextFile(success);
				doskip = false;
				updateOverallProgress(0);
			}
			
			active = false;
			if (success == true)
			{
				progressBar.setForeground(colorProgressDone);
				overallBar.setForeground(colorProgressDone);
				statusText.setText("Upload Complete");
			}
			else
			{
				if (pausetask == true)
				{
					progressBar.setForeground(colorProgressStop);
					overallBar.setForeground(colorProgressStop);
					if (canceltask == true)
					{
						statusText.setText("Upload Stopped");
					}
					else
					{
						statusText.setText("Upload Paused");
					}
				}
				else
				{
					if (skipfile == true)
					{
						progressBar.setForeground(colorProgressStop);
						overallBar.setForeground(colorProgressStop);
						statusText.setText("Upload Stopped");
					}
					else
					{
						progressBar.setForeground(colorProgressStop);
						overallBar.setForeground(colorProgressStop);
						statusText.setText("Upload Failed");
					}
				}
			}
		}
		
		/**
		 * Sets the buttons after runUpload ends. A cancel flags the list for clearing and leaves
		 * only Upload enabled. A resumable pause relabels Pause as Resume, which actionPerformed
		 * dispatches on. Any other end re-enables Upload. blockclick is cleared last, because a
		 * Pause or Cancel click leaves it set until the worker stops.
		 */
		public void run()
		{
			runUpload();

			// Enable and disable buttons
			if (canceltask == true)
			{
				filelist.resetList();
				pauseButton.setEnabled(false);
				cancelButton.setEnabled(false);
				addButton.setEnabled(false);
				openButton.setEnabled(true);
			}
			else if (canresume == true)
			{
				ispaused = true;
				pauseButton.setText("Resume");
			}
			else
			{
				pauseButton.setEnabled(false);
				cancelButton.setEnabled(false);
				openButton.setEnabled(true);
			}
			blockclick = false;
		}
		
		/**
		 * Sends a CHECK request with the same multipart layout as sendData, but with an empty data
		 * part, offset 0, CRC 0, the applet's block_size and the given file size. The reply is
		 * read whole, with lines joined by "\n". On any exception it shows the error and returns a
		 * FAILURE header, which makes checkNewFiles stop.
		 */
		private String checkFile(String fn, String path, long fs, long date)
		{
			String result = "";
			try
			{
				// Bumped before the request is built; checkNewFiles compares the reply's
				// RESPONSE_ID tag against this value.
				UploadApplet.this.responseID++;
				String randStr = "" + randGenerator.nextInt(999999999);
				// A fixed prefix plus random digits, new for each request.
				String attachmentBoundary = "---------------------------193753" + randStr;
				URLConnection urlCon = new URL(postURL).openConnection();
				urlCon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentBoundary);
				urlCon.setDoOutput(true);
				DataOutputStream oStream = new DataOutputStream(urlCon.getOutputStream());
				// The data part's field name carries both the session and transfer IDs; here the
				// part is empty.
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_BlockData" + sessionID + "_" + transID + "\"; filename=\"" + fn + "\"\r\n" +
								   "Content-Type: unknown/cgi\r\n" +
								   "\r\n");
				oStream.writeBytes("\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_FileName" + transID + "\"\r\n" +
								   "\r\n" + path + fn + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ResponseID" + transID + "\"\r\n" +
				                   "\r\n" + UploadApplet.this.responseID + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
 				                   "ContentDisposition: form-data; name=\"JU_BlockOffset" + transID + "\"\r\n" +
 				                   "\r\n" + "0" + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
 				                   "ContentDisposition: form-data; name=\"JU_CRC" + transID + "\"\r\n" +
 				                   "\r\n" + "0" + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ControlFlags" + transID + "\"\r\n" +
				                   "\r\n" + "|CHECK|" + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ModDate" + transID + "\"\r\n" +
				                   "\r\n" + date + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_BlockSize" + transID + "\"\r\n" +
				                   "\r\n" + block_size + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_TotalSize" + transID + "\"\r\n" +
				                   "\r\n" + fs + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_TransID\"\r\n" +
				                   "\r\n" + transID + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "--" + "\r\n");
				oStream.flush();

				// Get response data
				BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
				String str;
				while((str = in.readLine()) != null)
				{
					result += str + "\n";
				}
				oStream.close();
				in.close();
			}
			catch (Exception e)
			{
				displayError("Error: " + getExceptionString(e));
				if (DEBUGMODE)
				{
					displayError("File: " + filename);
				}
				result = "[HEADER]FAILURE[/HEADER]";
			}
			return result;
		}
		
		/**
		 * Sends one block: bytes from buf, offset as the block's start in the file, and a checksum
		 * over the same bytes. BlockSize is the actual count, so it is smaller on a short last
		 * block, while TotalSize and ModDate describe the whole file. The reply handling and the
		 * FAILURE fallback match checkFile.
		 */
		private String sendData(byte buf[], int bytes, long offset, String flags)
		{	
			String result = "";
			try
			{
				UploadApplet.this.responseID++;
				String randStr = "" + randGenerator.nextInt(999999999);
				String attachmentBoundary = "---------------------------193753" + randStr;
				URLConnection urlCon = new URL(postURL).openConnection();
				urlCon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentBoundary);
				urlCon.setDoOutput(true);
				DataOutputStream oStream = new DataOutputStream(urlCon.getOutputStream());
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_BlockData" + sessionID + "_" + transID + "\"; filename=\"" + filename + "\"\r\n" +
								   "Content-Type: unknown/cgi\r\n" +
								   "\r\n");
				oStream.write(buf, 0, bytes);
				oStream.writeBytes("\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_FileName" + transID + "\"\r\n" +
								   "\r\n" + filepath + filename + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ResponseID" + transID + "\"\r\n" +
				                   "\r\n" + UploadApplet.this.responseID + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_BlockOffset" + transID + "\"\r\n" +
								   "\r\n" + offset + "\r\n");
				
				// The checksum covers exactly the bytes written to the data part.
				oStream.writeBytes(attachmentBoundary + "\r\n" +
								   "ContentDisposition: form-data; name=\"JU_CRC" + transID + "\"\r\n" +
								   "\r\n" + getChecksum(buf, bytes) + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ControlFlags" + transID + "\"\r\n" +
				                   "\r\n" + flags + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_ModDate" + transID + "\"\r\n" +
				                   "\r\n" + modDate + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_BlockSize" + transID + "\"\r\n" +
				                   "\r\n" + bytes + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_TotalSize" + transID + "\"\r\n" +
				                   "\r\n" + filesize + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "\r\n" +
				                   "ContentDisposition: form-data; name=\"JU_TransID\"\r\n" +
				                   "\r\n" + transID + "\r\n");
				
				oStream.writeBytes(attachmentBoundary + "--" + "\r\n");
				oStream.flush();

				// Get response data
				BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
				String str;
				while((str = in.readLine()) != null)
				{
					result += str + "\n";
				}
				oStream.close();
				in.close();
			}
			catch (Exception e)
			{
				displayError("Error: " + getExceptionString(e));
				if (DEBUGMODE)
				{
					displayError("File: " + filename);
				}
				result = "[HEADER]FAILURE[/HEADER]";
			}
			return result;
		}
		
		/**
		 * Drains the check queue one head node at a time. For each, the CHECK request is sent up
		 * to four times until a reply carries the current response ID. A FAILURE header, or a
		 * pause seen before a file, returns false and stops the phase. The answers gathered are
		 * full (overwrite: 0 yes, 1 no) and partial (0 resume, 1 overwrite, 2 skip). queueFile
		 * moves the node even when no valid reply arrived, leaving both answers unset so the
		 * transfer phase asks instead. Returns true once the queue is empty.
		 */
		private boolean checkNewFiles()
		{
			File file = filelist.getCheckFile();
			int fpos = 0, fullAll = -1;
			
			while (file != null)
			{
				if (pausetask == true)
				{
					return false;
				}
				boolean skip = false;
				fpos++;
				// A "to all" answer carries over to the following files
				int full = fullAll, partial = -1;
				String filename = file.getName();
				// The count adds the nodes still waiting to those already done: checking the
				// second of five leaves 4 in the queue, so 4 + 2 - 1 = 5.
				statusText.setText("Checking File " + fpos + " of " + (filelist.getNumCheckFiles() + fpos - 1) + ": " + filename);
				for (int retries=0; retries <= 3; retries++)
				{
					String result = checkFile(filename, filelist.getCheckFilePath(), filelist.getCheckSize(), file.lastModified());
					String str = parseResponse(result, "HEADER");
					// checkFile returns this header after its own exception, and the whole check
					// phase ends.
					if (str.equals("FAILURE"))	// Error code
					{
						return false;
					}
					else if (str.equals("UPLOAD_RESPONSE"))
					{
						str = parseResponse(result, "RESPONSE_ID");
						// A reply carrying another response ID is ignored, and the request is sent
						// again.
						if (str.equals("" + UploadApplet.this.responseID))
						{
							str = parseResponse(result, "SUCCESS");
							if (str.equals("TRUE"))
							{
								break;
							}
							String errName = parseResponse(result, "ERROR_TYPE_A");
							if (errName.equals("FILE_EXISTS"))
							{
								String query = "A file named " + filename + " already exists on the server.  Overwrite?";
								// An answer carried over from "Yes to All" or "No to All" skips
								// the dialog; the four-button form appears only while more than
								// one file waits.
								if (full == -1)
								{
									if (filelist.getNumCheckFiles() > 1)
									{
										// display dialog box with four choices
										full = JOptionPane.showOptionDialog(null, query, "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes", "No", "Yes to All", "No to All"}, null);
									}
									else
									{
										// display dialog box with two choices
										full = JOptionPane.showOptionDialog(null, query, "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes", "No"}, null);
									}
								}
								// showOptionDialog returns the chosen button's index: 0 Yes, 1 No,
								// 2 Yes to All, 3 No to All. Closing the dialog returns -1, which
								// matches none of these, so the file is queued unskipped with full
								// still -1 and the transfer phase asks again.
								if (full != JOptionPane.YES_OPTION)
								{
									if (full == JOptionPane.NO_OPTION)
									{
										skip = true;
									}
									else if (full == 2)
									{	// Yes to all
										fullAll = JOptionPane.YES_OPTION;
										full = fullAll;
									}
									else if (full == 3)
									{	// No to all
										fullAll = JOptionPane.NO_OPTION;
										full = fullAll;
										skip = true;
									}
								}
							}
							// A file the user declined is not asked about partial uploads.
							if (skip == false)
							{
								errName = parseResponse(result, "ERROR_TYPE_B");
								if (errName.equals("DIFF_FILE"))
								{
									String owner = parseResponse(result, "OWNER");
									String query;
									if (owner.equals(""))
									{
										query = "A partially uploaded file named " + filename + " was found on the server.  Overwrite?";
									}
									else
									{
										query = "A file named " + filename + " has been partially uploaded by " + owner + ".  Overwrite?";
									}
									int choice = JOptionPane.showOptionDialog(null, query, "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes", "No"}, null);
									if (choice == JOptionPane.YES_OPTION)
									{
										partial = 1;
									}
									else if (choice == JOptionPane.NO_OPTION)
									{
										partial = 2;
										skip = true;
									}
								}
								else if (errName.equals("WRONG_BLOCK"))
								{
									String query;
									String owner = parseResponse(result, "OWNER");
									if (owner.equals(""))
									{
										query = "A partially uploaded file named " + filename + " was found on the server.\nResume where the previous transfer left off?";
									}
									else
									{
										query = "A file named " + filename + " has been partially uploaded by " + owner + ".\nResume where the previous transfer left off?";
									}
		
									// Resume, Overwrite and Skip are indices 0, 1 and 2, equal to
									// YES, NO and CANCEL, and are stored as partial 0, 1 and 2.
									int choice = JOptionPane.showOptionDialog(null, query, "Resume?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Resume", "Overwrite", "Skip"}, null);
									if (choice == JOptionPane.YES_OPTION)
									{	// Resume
										partial = 0;
									}
									else if (choice == JOptionPane.NO_OPTION)
									{	// Overwrite
										partial = 1;
									}
									else if (choice == JOptionPane.CANCEL_OPTION)
									{	// Skip
										partial = 2;
										skip = true;
									}
								}
							}
							// A reply with a matching ID that is not TRUE ends the retries once
							// its conflicts are answered.
							break;
						}
						else if (DEBUGMODE)
						{
							displayError(result);
						}
					}
					else if (DEBUGMODE)
					{
						displayError(result);
					}
				}
				filelist.queueFile(full, partial, skip);
				file = filelist.getCheckFile();
			}
			return true;
		}
		
		/**
		 * Reads block_size chunks and sends each, returning true at the end of the stream or when
		 * the server reports FILE_FINISHED. Before each block, a pause returns false and pending
		 * checks run. Flags come from the stored answers: OVERWRITE for an overwrite answer of 0
		 * and FORCE for a partial answer of 1. Each block gets three send attempts, and conflict
		 * answers that allow going on add a flag and retry without using one up.
		 */
		private boolean taskLoop(FileInputStream iStream)
		{
			int bytes = 0;
			boolean finished = false;
			
			try
			{
				byte[] buf = new byte[block_size];
				if (filesize == 0)
				{
					// Create a single empty file
					finished = true;
					// A zero-size file makes one pass with bytes 0, so the server receives a
					// single empty block for it.
					buf[0] = 0;
				}
				// While finished is true, the || short-circuits and no read happens, so bytes
				// stays 0 for that single pass.
				while ((finished == true) || (bytes = iStream.read(buf)) != -1)
				{
					// Force a file data check before any blocks are uploaded
					if (pausetask == true)
					{
						// Checked before every block, so a pause takes effect between blocks and
						// block_offset still marks the next unsent byte.
						return false;
					}
					// Nodes added while this file transfers are checked before the next block, and
					// the labels are restored afterwards.
					if (checkfiles == true)
					{
						if (checkNewFiles() == false)
						{
							return false;
						}
						// Reinitialize interface
						statusText.setText("Uploading...");
						filenameText.setText("File " + (filelist.getFileNum() + 1) + " of " + filelist.getNumFiles() + ": " + filename);
						updateOverallProgress(block_offset);
						// Closes the measured span and restarts it now, so time spent in check
						// dialogs is not counted in the transfer rate.
						timerStored += timerEnd - timerStart;
						timerStart = System.currentTimeMillis();
						timerEnd = timerStart;
						checkfiles = false;
					}
					String flags = "";
					// block_offset moves past the block before sending, so its start is
					// block_offset - bytes from here on. A 4096-byte block read at 8192 sets
					// block_offset to 12288 and is sent with offset 8192.
					block_offset += bytes;
					timerUpdate = true;
					// An overwrite answer of 0 is YES_OPTION, the only answer that sends the
					// OVERWRITE flag.
					if (filelist.getConflictFull() == 0)
					{
						flags += "|" + "OVERWRITE" + "|";
					}
					if (filelist.getConflictPartial() == 1)
					{
						flags += "|" + "FORCE" + "|";
					}
					String errorDetail = "";
					boolean sent = false;
					
					for (int retries=0; retries < 3; retries++)
					{
						if (pausetask == true)
						{
							// This block is not sent yet, so the offset saved for Resume is its start.
							block_offset -= bytes;
							return false;
						}
						// doskip is set when the user skips the row being uploaded; getSkip also
						// catches a row that became settled.
						if ((filelist.getSkip() == true) || (doskip == true))
						{
							skipfile = true;
							return false;
						}
						String result = sendData(buf, bytes, block_offset - bytes, flags);
						String str = parseResponse(result, "HEADER");
						// sendData returns this header after its own exception, and the file fails
						// without further attempts.
						if (str.equals("FAILURE"))	// Error code
						{
							return false;
						}
						else if (str.equals("UPLOAD_RESPONSE"))
						{
							str = parseResponse(result, "RESPONSE_ID");
							if (str.equals("" + UploadApplet.this.responseID))
							{
								str = parseResponse(result, "SUCCESS");
								if (str.equals("TRUE"))
								{
									sent = true;
									break;
								}
								if (DEBUGMODE)
								{
									displayError(result);
								}
								String errorName = parseResponse(result, "ERROR_TYPE");
								if (errorName.equals("FILE_EXISTS"))
								{
									// With no stored answer the user is asked; "Yes to All" and
									// "No to All" are written to every row. A single "No" or a
									// closed dialog skips the file.
									if (filelist.getConflictFull() == -1)
									{
										// display dialog box
										int choice = JOptionPane.showOptionDialog(null, "A file named " + filename + " already exists on the server.  Overwrite?", "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes", "No", "Yes to All", "No to All"}, null);
										if (choice == 2)
										{	// Yes to all
											choice = JOptionPane.YES_OPTION;
											filelist.setConflictFullAll(choice);
										}
										else if (choice == 3)
										{	// No to all
											choice = JOptionPane.NO_OPTION;
											filelist.setConflictFullAll(choice);
										}
										if (choice != JOptionPane.YES_OPTION)
										{
											skipfile = true;
											return false;
										}
									}
									else if (filelist.getConflictFull() != 0)
									{	// 'Yes' is set to 0, so check if value is not 0.  If value is not 0, expression is true and we want to skip the file
										skipfile = true;
										return false;
									}
									// Time spent in the dialog is left out of the rate.
									timerStored += timerEnd - timerStart;
									timerStart = System.currentTimeMillis();
									timerEnd = timerStart;
									if (flags.indexOf("|" + "OVERWRITE" + "|") == -1)
									{
										flags += "|" + "OVERWRITE" + "|";
									}
									// Offsets the loop's increment, so a resend after a conflict
									// answer does not count toward the three attempts.
									retries -= 1;
									continue;
								}
								if (errorName.equals("DIFF_FILE"))
								{
									// A DIFF_FILE reply is handled as a conflict only on the first
									// block; on any later block it ends the file as corrupt.
									if (block_offset - bytes == 0)
									{
										// An unset answer and a stored resume answer (0) both lead
										// to the dialog.
										if ((filelist.getConflictPartial() == -1) || (filelist.getConflictPartial() == 0))
										{
											// display dialog box
											String owner = parseResponse(result, "OWNER");
											String query;
											if (owner.equals(""))
											{
												query = "A partially uploaded file named " + filename + " was found on the server.  Overwrite?";
											}
											else
											{
												query = "A file named " + filename + " has been partially uploaded by " + owner + ".  Overwrite?";
											}
											if (JOptionPane.showOptionDialog(null, query, "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes", "No"}, null) != JOptionPane.YES_OPTION)
											{
												skipfile = true;
												return false;
											}
										}
										else if (filelist.getConflictPartial() != 1)
										{	// Only a preset overwrite (1) goes on without asking; anything else skips the file
											skipfile = true;
											return false;
										}
										timerStored += timerEnd - timerStart;
										timerStart = System.currentTimeMillis();
										timerEnd = timerStart;
										if (flags.indexOf("|" + "FORCE" + "|") == -1)
										{
											flags += "|" + "FORCE" + "|";
										}
										retries -= 1;
										continue;
									}
									else
									{	// Continuation of a transfer, error
										displayError("Error: Corrupted transfer.  File size mismatch.");
										return false;
									}
								}
								// The detail is kept and the block resent, using up an attempt;
								// after three, that detail is what the error dialog shows.
								if ((errorName.equals("CRC_FAILED")) || (errorName.equals("BLOCK_SIZE_MISMATCH")))
								{
									errorDetail = parseResponse(result, "DETAIL");
									continue;
								}
								// Returns as soon as the server reports the file complete, whether
								// or not the stream has reached its end.
								if (errorName.equals("FILE_FINISHED"))	// Final block of file uploaded
								{
									return true;
								}
								// The server names the offset it expects. On the first block the
								// user is asked to resume, overwrite, or skip; the third button
								// reads Skip or Cancel depending on the number of rows, and both
								// skip the file. Otherwise a stored answer is used. Resuming
								// clears timerUpdate so the bytes jumped over are not counted in
								// the rate.
								if (errorName.equals("WRONG_BLOCK"))
								{
									// A missing or non-numeric BLOCK_OFFSET throws here, and the
									// outer catch fails the file.
									long newoffset = Long.parseLong(parseResponse(result, "BLOCK_OFFSET"));
									if (block_offset - bytes == 0)	// Transferring a new file
									{
										int choice;
										if (filelist.getConflictPartial() == -1)
										{
											// display dialog box
											String query, owner = parseResponse(result, "OWNER");
											if (owner.equals(""))
											{
												query = "A partially uploaded file named " + filename + " was found on the server.\nResume where the previous transfer left off?";
											}
											else
											{
												query = "A file named " + filename + " has been partially uploaded by " + owner + ".\nResume where the previous transfer left off?";
											}
		
											if (filelist.getNumFiles() > 1)
											{
												choice = JOptionPane.showOptionDialog(null, query, "Resume?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Resume", "Overwrite", "Skip"}, null);
											}
											else
											{
												choice = JOptionPane.showOptionDialog(null, query, "Resume?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Resume", "Overwrite", "Cancel"}, null);
											}
										}
										else
										{
											choice = filelist.getConflictPartial();
										}
										timerStored += timerEnd - timerStart;
										timerStart = System.currentTimeMillis();
										timerEnd = timerStart;
										if (choice != JOptionPane.YES_OPTION)
										{
											if (choice == JOptionPane.NO_OPTION)
											{	// Overwrite
												if (flags.indexOf("|" + "FORCE" + "|") == -1)
												{
													flags += "|" + "FORCE" + "|";
												}
												retries -= 1;
												continue;
											}
											// Cancel, Skip
											skipfile = true;
											return false;
										}
										// Resume
										timerUpdate = false;
									}
									// The expected offset must lie between this block's start and
									// the file size. After a first 4096-byte block, block_offset
									// is 4096; an expected 20480 skips the stream 16384 bytes, and
									// the block counts as sent.
									if ((newoffset < block_offset - bytes) || (newoffset >= filesize))
									{	// Data posted for wrong offset
										displayError("Error: Corrupted transfer.  Invalid block expected.");
										if (DEBUGMODE)
										{
											displayError("DEBUG: Expected: " + newoffset + " Actual: " + (block_offset - bytes) + " Size: " + filesize);
										}
										return false;
									}
									else if ((newoffset != block_offset) && (iStream.skip(newoffset - block_offset) != newoffset - block_offset))
									{
										displayError("Error: Could not move to correct position in file.");
										return false;
									}
									block_offset = newoffset;
									sent = true;
									break;
								}
								// Any other error type shows the server's DETAIL text and fails
								// the file.
								displayError("Error: " + parseResponse(result, "DETAIL"));
								return false;
							}
							else if (DEBUGMODE)
							{
								displayError(result);
							}
						}
						else if (DEBUGMODE)
						{
							displayError(result);
						}	
					}
					// Three attempts ended without a TRUE reply or an accepted jump.
					if (!sent)
					{
						if (errorDetail.equals(""))	// Couldn't connect to server
						{
							displayError("Error: Connection interrupted.");
						}
						else
						{
							displayError("Error: " + errorDetail);
						}
						return false;
					}
					// A zero-size file shows 100 after its single send, or 0 if a resume cleared
					// timerUpdate.
					long temp = (filesize == 0) ? ((timerUpdate) ? 100 : 0) : (block_offset * 100 / filesize);
					progressBar.setValue(Math.max(Math.min((int)temp, 100), 0));
					long tempEnd = System.currentTimeMillis();
					// Only blocks that carried new data update the rates. The current-file window
					// counts full blocks only, computing KB/s as bytes / ms * 1000 / 1024; 819200
					// bytes in 8000 ms gives 100 KB/s. That window settles every 8 s and gives
					// early estimates between 0.5 and 4 s. The overall window works the same way
					// with 16 s and 0.5 to 8 s.
					if (timerUpdate == true)
					{
						if (bytes == block_size)
						{
							ctimerStored += tempEnd - timerEnd;
							ctimerByteCount += bytes;
							if (ctimerStored >= 8000)
							{
								ctimerRate = (double)ctimerByteCount / ctimerStored * 1000 / 1024;
								ctimerReady = true;
								ctimerStored = 0;
								ctimerByteCount = 0;
							}
							else if ((ctimerReady == false) && (ctimerStored >= 500) && (ctimerStored <= 4000))
							{
								ctimerRate = (double)ctimerByteCount / ctimerStored * 1000 / 1024;
							}
						}
						timerEnd = tempEnd;
						temp = timerStored + timerEnd - timerStart;
						timerByteCount += bytes;
						if (temp >= 16000)
						{
							timerRate = (double)timerByteCount / temp * 1000 / 1024;
							timerReady = true;
							timerStored = 0;
							timerStart = timerEnd;
							timerByteCount = 0;
						}
						else if ((timerReady == false) && (temp >= 500) && (temp <= 8000))
						{
							timerRate = (double)timerByteCount / temp * 1000 / 1024;
						}
					}
					else
					{
						// After a resume jump, the span closes and restarts at the end of this
						// request, so its time and bytes are left out of the rate.
						timerStored += timerEnd - timerStart;
						timerStart = tempEnd;
						timerEnd = timerStart;
					}
					updateOverallProgress(block_offset);
					updateCurrProgress(block_offset);
					// The single pass for a zero-size file ends the loop.
					if (finished == true)
					{	// File was empty, so exit the loop
						break;
					}
				}
				return true;
			}
			catch (Exception e)
			{
				displayError("Error: " + getExceptionString(e));
				return false;
			}
		}
		
		private void updateOverallProgress(long offset)
		{
			long total = filelist.getTotalSize();
			double rate = timerRate;
			// The current file is the last one when the bytes still to send equal its size, and
			// then the short-window rate is preferred.
			if (filelist.getTotalSize() - filelist.getTransferred() == filesize)	// Last file being transferred
			{
				rate = ctimerRate;
				if (rate <= 0)
				{
					rate = timerRate;
				}
			}
			if (rate > 0)
			{
				// Milliseconds left are 1000 * bytes left / bytes per second: 10485760 bytes left
				// at 100 KB/s gives 102400 ms, shown as "00:01:42".
				long timeRemaining = 1000 * (filelist.getTotalSize() - (filelist.getTransferred() + offset)) / (long)(rate * 1024);
				dateDiff.setTime(timeRemaining);
				timerText.setText("Estimated Time Remaining: " + dateFormat.format(dateDiff));
			}
			
			// An empty total reads as 100% complete.
			int percent = (total == 0) ? 100 : (int)((offset + filelist.getTransferred()) * 100 / total);
			// While currFile is still inside the list, the bar is held at 99 (0 for an empty
			// total), so 100 appears only after the last nextFile.
			if ((percent == 100) && (filelist.getFileNum() < filelist.getNumFiles()))	// File being transferred is not the last
			{
				percent = (total == 0) ? 0 : 99;
			}
			overallBar.setValue(Math.max(Math.min(percent, 100), 0));
			sizeText.setText(bytesToString(offset + filelist.getTransferred()) + " of " + bytesToString(total));
		}
		
		/**
		 * Prefers the short-window rate, falling back to the overall rate until a short-window
		 * rate exists.
		 */
		private void updateCurrProgress(long offset)
		{
			double rate = ctimerRate;
			if (ctimerRate <= 0)
			{
				rate = timerRate;
			}
			if (rate > 0)
			{
				long timeRemaining = 1000 * (filesize - offset) / (long)(rate * 1024);
				dateDiff.setTime(timeRemaining);
				ctimerText.setText("Estimated Time Remaining: " + dateFormat.format(dateDiff));
			}
			
			csizeText.setText(bytesToString(offset) + " of " + bytesToString(filesize));
		}
		
		/**
		 * Divides by 1024 at most twice, stopping before the value drops below 1. 1023 gives "1023
		 * Bytes", 1536 gives "1.5 KB", and 5 GiB gives "5120 MB"; the 0.## pattern drops trailing
		 * zeros.
		 */
		private String bytesToString(long val)
		{
			int pos = 0;
			double ret = val, temp = ret;
			
			while (pos < 2)
			{
				temp /= 1024.0;
				if (temp < 1)
				{
					break;
				}
				ret = temp;
				pos++;
			}
			
			switch (pos)
			{
				case 0:
					return byteStrFormat.format(ret) + " Bytes";
				case 1:
					return byteStrFormat.format(ret) + " KB";
				case 2:
					return byteStrFormat.format(ret) + " MB";
			}
			return "";
		}
		
		private String parseResponse(String result, String tag)
		{
			// Takes the first opening and first closing tag, so "[HEADER]UPLOAD_RESPONSE[/HEADER]"
			// yields "UPLOAD_RESPONSE". The closing bracket keeps "ERROR_TYPE" from matching
			// "[ERROR_TYPE_A]". A missing tag yields "".
			int start = result.indexOf("[" + tag + "]");
			int end = result.indexOf("[/" + tag + "]");
			if ((start == -1) || (end == -1))
			{
				return "";
			}
			// tag.length() + 2 skips the tag name and its two brackets.
			return result.substring(start + tag.length() + 2, end);
		}
		
		/**
		 * Called on the event thread; the worker only sees these flags at its next poll, so a
		 * pause or cancel ends the run between blocks, retries or files.
		 */
		public void fileListUpdated()	{ checkfiles = true; }
		public void skipFile()			{ doskip = true; }
		public void pauseTask()			{ pausetask = true; active = false; }
		public void cancelTask()		{ pausetask = true; canceltask = true; active = false; }
		public boolean isActive()		{ return active; }
		
		/**
		 * checkfiles starts true, so every new task, including a resumed one, drains the check
		 * queue first; an empty queue passes at once.
		 */
		public void init()
		{
			skipfile = false;
			doskip = false;
			pausetask = false;
			canceltask = false;
			canresume = false;
			active = true;
			checkfiles = true;
			success = false;
		}
		
		public UploadTask() { init(); }
	}

	/**
	 * The dialog is modal, so when called from the worker the upload waits until the user
	 * dismisses it.
	 */
	private void displayError(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Prefers the exception's message, then its toString text.
	 */
	private String getExceptionString(Exception e)
	{
		String temp = e.getMessage();
		if (temp != null)
			return temp;
		temp = e.toString();
		if (temp != null)
			return temp;
		return "Unknown exception encountered.";
	}
	
	/**
	 * The left column holds, top to bottom, the button row, the status line, the total progress
	 * panel (hidden until queueFile shows it), the active-file panel, and a filler row that takes
	 * the spare height. The file panel in column 3 holds Add to Queue above the list and spans
	 * every left-column row. One constraints object is reused, so each add sets every field it
	 * depends on.
	 */
	private void initGUI()
	{
		task = null;
		JPanel panel = new JPanel();
		panel.setFont(new Font("Helvetica", Font.PLAIN, 14));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints panelGBC = new GridBagConstraints();
		int pIndex = 0, cIndex;
		
		openButton = new JButton("Upload");
		openButton.addActionListener(this);
		openButton.setPreferredSize(new Dimension(100, 25));
		openButton.setMinimumSize(new Dimension(100, 25));
		openButton.setMaximumSize(new Dimension(100, 25));
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.NONE;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = pIndex;
		panel.add(openButton, panelGBC);
		
		pauseButton = new JButton("Pause");
		pauseButton.addActionListener(this);
		pauseButton.setPreferredSize(new Dimension(100, 25));
		pauseButton.setMinimumSize(new Dimension(100, 25));
		pauseButton.setMaximumSize(new Dimension(100, 25));
		pauseButton.setEnabled(false);
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.NONE;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 1;
		panelGBC.gridy = pIndex;
		panel.add(pauseButton, panelGBC);
		
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setPreferredSize(new Dimension(100, 25));
		cancelButton.setMinimumSize(new Dimension(100, 25));
		cancelButton.setMaximumSize(new Dimension(100, 25));
		cancelButton.setEnabled(false);
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.NONE;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 2;
		panelGBC.gridy = pIndex;
		panel.add(cancelButton, panelGBC);
		
		pIndex++;
		statusText = new JLabel(" ");
		statusText.setPreferredSize(new Dimension(250, 18));
		statusText.setMinimumSize(new Dimension(250, 18));
		statusText.setMaximumSize(new Dimension(250, 18));
		statusText.setBorder(new LineBorder(Color.gray,1));
		statusText.setOpaque(true);
		statusText.setBackground(new Color(245, 245, 255));
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 3;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = pIndex;
		panel.add(statusText, panelGBC);
		
		pIndex++;
		JPanel overallPanel = new JPanel();
		overallPanel.setFont(new Font("Helvetica", Font.PLAIN, 14));
		overallPanel.setLayout(new GridBagLayout());
		overallPanel.setBackground(Color.white);
		overallPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.gray,1), "Total Progress"));
		overallPanel.setVisible(false);
		totalProgPanel = overallPanel;
		cIndex = 0;
		
		sizeText = new JLabel(" ");
		sizeText.setPreferredSize(new Dimension(250, 18));
		sizeText.setMinimumSize(new Dimension(250, 18));
		sizeText.setMaximumSize(new Dimension(250, 18));
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		overallPanel.add(sizeText, panelGBC);
		cIndex++;
		
		colorProgressRun = new Color(48, 117, 171);
		colorProgressStop = new Color(127, 127, 127);
		colorProgressDone = new Color(41, 135, 63);
		overallBar = new JProgressBar(0, 100);
		overallBar.setValue(0);
		overallBar.setStringPainted(true);
		overallBar.setForeground(colorProgressRun);
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		overallPanel.add(overallBar, panelGBC);
		cIndex++;
		
		timerText = new JLabel(" ");
		timerText.setPreferredSize(new Dimension(250, 18));
		timerText.setMinimumSize(new Dimension(250, 18));
		timerText.setMaximumSize(new Dimension(250, 18));
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		overallPanel.add(timerText, panelGBC);
		cIndex++;
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 3;
		panelGBC.insets = new Insets(0,0,0,0);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = pIndex;
		panel.add(overallPanel, panelGBC);
		pIndex++;
		
		JPanel progressPanel = new JPanel();
		progressPanel.setFont(new Font("Helvetica", Font.PLAIN, 14));
		progressPanel.setLayout(new GridBagLayout());
		progressPanel.setBackground(Color.white);
		progressPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.gray,1), "Active File"));
		cIndex = 0;
		
		filenameText = new JLabel(" ");
		filenameText.setPreferredSize(new Dimension(250, 18));
		filenameText.setMinimumSize(new Dimension(250, 18));
		filenameText.setMaximumSize(new Dimension(250, 18));
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		progressPanel.add(filenameText, panelGBC);
		cIndex++;
		
		csizeText = new JLabel(" ");
		csizeText.setPreferredSize(new Dimension(250, 18));
		csizeText.setMinimumSize(new Dimension(250, 18));
		csizeText.setMaximumSize(new Dimension(250, 18));
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		progressPanel.add(csizeText, panelGBC);
		cIndex++;
		
		colorProgressRun = new Color(48, 117, 171);
		colorProgressStop = new Color(127, 127, 127);
		colorProgressDone = new Color(41, 135, 63);
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setForeground(colorProgressRun);
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		progressPanel.add(progressBar, panelGBC);
		cIndex++;
		
		ctimerText = new JLabel(" ");
		ctimerText.setPreferredSize(new Dimension(250, 18));
		ctimerText.setMinimumSize(new Dimension(250, 18));
		ctimerText.setMaximumSize(new Dimension(250, 18));
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = cIndex;
		progressPanel.add(ctimerText, panelGBC);
		cIndex++;
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 3;
		panelGBC.insets = new Insets(0,0,0,0);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = pIndex;
		panel.add(progressPanel, panelGBC);
		pIndex++;
		
		panelGBC.weightx = 0;
		panelGBC.weighty = 1.0;
		panelGBC.gridwidth = 3;
		panelGBC.insets = new Insets(0,0,0,0);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.LINE_START;
		panelGBC.gridx = 0;
		panelGBC.gridy = pIndex;
		panel.add(new JLabel(" "), panelGBC);
		pIndex++;
		
		JPanel filePanel = new JPanel();
		filePanel.setFont(new Font("Helvetica", Font.PLAIN, 14));
		filePanel.setLayout(new GridBagLayout());
		filePanel.setBackground(Color.white);
		
		addButton = new JButton("Add to Queue");
		addButton.addActionListener(this);
		addButton.setEnabled(false);
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(0,0,1,1);
		panelGBC.fill = GridBagConstraints.HORIZONTAL;
		panelGBC.anchor = GridBagConstraints.SOUTH;
		panelGBC.gridx = 0;
		panelGBC.gridy = 0;
		filePanel.add(addButton, panelGBC);
		
		// filelist must already exist, because its JList is placed here.
		JScrollPane listScrollPane = new JScrollPane(filelist.getJList());
		listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 1.0;
		panelGBC.gridwidth = 1;
		panelGBC.insets = new Insets(0,0,0,0);
		panelGBC.fill = GridBagConstraints.BOTH;
		panelGBC.anchor = GridBagConstraints.CENTER;
		panelGBC.gridx = 0;
		panelGBC.gridy = 1;
		filePanel.add(listScrollPane, panelGBC);
		
		panelGBC.weightx = 1.0;
		panelGBC.weighty = 1.0;
		panelGBC.gridwidth = 1;
		// pIndex now equals the number of left-column rows, so the file panel spans all of them.
		panelGBC.gridheight = pIndex;
		panelGBC.insets = new Insets(2,2,2,2);
		panelGBC.fill = GridBagConstraints.BOTH;
		panelGBC.anchor = GridBagConstraints.NORTHWEST;
		panelGBC.gridx = 3;
		panelGBC.gridy = 0;
		
		panel.add(filePanel, panelGBC);
		panel.setBackground(Color.white);

		add(panel);
	}

	/**
	 * DEBUGMODE is set before getPostURL runs, because that method decides from it whether to
	 * collect and show the fetched page.
	 */
	private void getParams()
	{
		// Retrieves parameters from applet object
		block_size = Integer.parseInt(this.getParameter("blockSize"));
		sessionID = getParameter("sessionID");
		destination = getParameter("destination");
		if (getParameter("debug").equals("Y"))
		{
			DEBUGMODE = true;
		}
		else
		{
			DEBUGMODE = false;
		}
		postURL = getPostURL();
	}
	
	/**
	 * Fetches the page named by the postURL parameter and scans every line. Text between action="
	 * and the next quote becomes the upload URL, so a later match replaces an earlier one, and
	 * text between [COUNTER] and [/COUNTER] becomes transID. Without a counter the URL is dropped,
	 * and the null result makes actionPerformed fetch again on the next click.
	 */
	private String getPostURL()
	{
		String urlStr = getParameter("postURL");
		String url = null;
		transID = "";
		String line, debug = "";
		try
		{
			URLConnection urlCon = new URL(urlStr).openConnection();
			urlCon.setDoOutput(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			while ((line = in.readLine()) != null)
			{
				if (DEBUGMODE)
				{
					debug = debug + line + "\n";
				}
				int pos = line.indexOf("action=\"");
				if (pos != -1)
				{
					// 8 and 9 are the lengths of action=" and [COUNTER], so the substrings start
					// just past them.
					pos += 8;
					int pos2 = line.indexOf("\"", pos);
					if (pos2 != -1)
					{
						url = line.substring(pos, pos2);
					}
				}
				pos = line.indexOf("[COUNTER]");
				if (pos != -1)
				{
					pos += 9;
					int pos2 = line.indexOf("[/COUNTER]", pos);
					if (pos2 != -1)
					{
						transID = line.substring(pos, pos2);
					}
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			displayError("Error: " + getExceptionString(e));
		}
		// An upload URL is accepted only when the page also supplied a transfer ID.
		if (transID.equals(""))
		{
			url = null;
		}
		if (DEBUGMODE)
		{
			displayError(debug);
			displayError("DEBUG: transID:" + transID + " block_size:" + block_size + " sessionID:" + sessionID + " destination:" + destination + " url:" + urlStr);
		}
		if (null == url)
		{
			displayError("Error initializing server connection.");
		}
		return url;
	}
	
	/**
	 * The file list is built before initGUI, which embeds its JList. Icons are loaded from
	 * resources beside the class, and parameters last. blockclick stays set until the end, so any
	 * click arriving earlier is ignored.
	 */
	public void init()
	{
		responseID = 0;
		task = null;
		worker = null;
		//Create a file chooser
		fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(true);
		fc.setApproveButtonText("Upload");
		filelist = new FileList();
		filelist.initJList();
		randGenerator = new Random();
		blockclick = true;
		
		initGUI();
		
		// Load images
		URL url = this.getClass().getResource("done.gif");
		iconDone = new ImageIcon(url);
		url = this.getClass().getResource("skip.gif");
		iconSkip = new ImageIcon(url);
		url = this.getClass().getResource("blank.gif");
		iconBlank = new ImageIcon(url);

		getParams();

		statusText.setText("Click Upload to select a file or directory");
		blockclick = false;
	}
	
	/**
	 * Runs after a double-click has put a row back in the check queue. With no worker running, a
	 * new task starts and checks that row first; otherwise the running task is told to check
	 * between blocks or files.
	 */
	public void fileToggled()
	{
		if (!isTaskRunning())
		{
			// Enable and disable buttons
			pauseButton.setText("Pause");
			pauseButton.setEnabled(true);
			cancelButton.setEnabled(true);
			openButton.setEnabled(false);
			addButton.setEnabled(true);
	
			startTask();
		}
		else
		{
			task.fileListUpdated();
		}
	}
	
	public boolean isTaskRunning()
	{
		if (worker != null && worker.isAlive())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each run gets a fresh task, so its flags start cleared by UploadTask.init, while filelist
	 * keeps currFile, saved offsets and totals from the previous run.
	 */
	public void startTask()
	{
		task = new UploadTask();
		worker = new Thread(task);
		worker.start();
	}
	
	/**
	 * Dispatches on the button's text; the Pause button's text is switched to Resume by
	 * UploadTask.run. blockclick is held for the duration, and the Pause branch and the running
	 * Cancel branch leave it set until the worker ends. A missing post URL is fetched first, and
	 * the click is dropped if that still fails.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Handle button actions.
		if (blockclick == true)
		{
			return;
		}
		blockclick = true;
		if (null == postURL)
		{
			postURL = getPostURL();
			if (null == postURL)
			{
				blockclick = false;
				return;
			}
		}
		if (("Upload".equals(e.getActionCommand())) || ("Add to Queue".equals(e.getActionCommand())))
		{
			Frame frame = new Frame();
			int returnVal = fc.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION)
			{
				blockclick = false;
				return;
			}

			File[] fileRes = fc.getSelectedFiles();
			if (fileRes.length == 0)
			{
				blockclick = false;
				return;
			}
			for (int key=0; key < fileRes.length; key++)
			{
				// Declining any one directory cancels the whole selection.
				if ((fileRes[key].isDirectory()) && (JOptionPane.showConfirmDialog(null, "Upload all files in the " + fileRes[key].getName() + " directory?", "Upload?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION))
				{
					blockclick = false;
					return;
				}
			}
			// A paused or finished run also lands here, so Add to Queue after a pause starts a new
			// task that continues the existing rows.
			if (!isTaskRunning())
			{
				// Enable and disable buttons
				pauseButton.setText("Pause");
				pauseButton.setEnabled(true);
				cancelButton.setEnabled(true);
				openButton.setEnabled(false);
				addButton.setEnabled(true);
				// Upload starts a fresh list; Add to Queue keeps the existing rows.
				if ("Upload".equals(e.getActionCommand()))
				{
					filelist.resetList();
				}
				filelist.addToList(fileRes);
				
				ispaused = false;
				startTask();
			}
			else
			{
				// The running task picks up the new check-queue nodes before its next block or
				// file.
				filelist.addToList(fileRes);
				task.fileListUpdated();
			}
			blockclick = false;
		}
		else if ("Resume".equals(e.getActionCommand()))
		{
			// The new task continues at the saved row and offset; its checkfiles flag also drains
			// anything queued while paused.
			pauseButton.setText("Pause");
			openButton.setEnabled(false);
			ispaused = false;
			startTask();
			blockclick = false;
		}
		else if ("Pause".equals(e.getActionCommand()))
		{
			// Only sets the task's flags; the worker stops at its next poll, and its run method
			// relabels the button and clears blockclick.
			if (isTaskRunning())
			{
				task.pauseTask();
			}
		}
		else if ("Cancel".equals(e.getActionCommand()))
		{
			// With no worker running, the stop is applied here directly; the list is cleared at
			// the next addToList.
			if (isTaskRunning())
			{
				task.cancelTask();
			}
			else
			{
				filelist.resetList();
				pauseButton.setEnabled(false);
				cancelButton.setEnabled(false);
				addButton.setEnabled(false);
				openButton.setEnabled(true);
				blockclick = false;
				ispaused = false;
				statusText.setText("Upload Stopped");
			}
		}
	}
}
