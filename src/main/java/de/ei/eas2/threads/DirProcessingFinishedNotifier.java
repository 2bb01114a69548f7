/*
 * Keeps a process-wide set of directories now being processed, shared by all instances and guarded
 * by synchronizing on the set. The constructor claims a directory or throws InProgressException if
 * it is already claimed, and notifyProcessingFinished releases it.
 */
package de.ei.eas2.threads;

import de.ei.eas2.threads.sender.dispatch.DirectoryTransfer;

import java.nio.file.Path;
import java.util.HashSet;

public class DirProcessingFinishedNotifier
	implements DirectoryTransfer.ProcessingFinishedNotificationHandler
{
	private final static HashSet<Path> inProgress = new HashSet<>();
	private final Path dir;

	public DirProcessingFinishedNotifier(Path dir) throws InProgressException
	{
		this.dir = dir;
		synchronized(inProgress)
		{
			if(inProgress.contains(dir))
			{
				throw new InProgressException();
			}
			else
			{
				inProgress.add(dir);
			}
		}
	}

	@Override
	public void notifyProcessingFinished()
	{
		synchronized(inProgress)
		{
			inProgress.remove(dir);
		}
	}

	public class InProgressException
		extends Exception
	{
	}

}
