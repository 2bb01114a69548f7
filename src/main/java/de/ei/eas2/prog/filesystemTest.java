/*
 * Filesystem trial with two arguments, a directory and a file count. It creates the directory, a
 * tmp subdirectory and files test0 to testN-1, then adds a marker file whose name starts with
 * "___". Every 50 ms it counts the markers. Once at least two exist, it moves every test file into
 * tmp, deletes all markers and stops.
 */
package de.ei.eas2.prog;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class filesystemTest
{

	public static void main(String[] args) throws IOException, InterruptedException {

		if (args.length != 2)
		{
			System.err.println("2 Arguments expected:");
			System.err.println("\tdir and number of files.");
			System.exit(1);
		}

		Path dir;
		if (!Files.exists(dir = Paths.get(args[0])))
		{
			Files.createDirectory(dir);
		}

		Path tmp;
		if (!Files.exists(tmp = Paths.get(args[0], "tmp")))
		{
			Files.createDirectory(tmp);
		}

		// Files that already exist are kept and reported, not recreated.
		for (int i = 0; i < Integer.parseInt(args[1]); i++)
		{
			Path testFile = Paths.get(args[0], "test" + i);
			if (!Files.exists(testFile))
			{
				Files.createFile(testFile);
				System.out.println(testFile.getFileName() + " created");
			}
			else
			{
				System.out.println(testFile.getFileName() + " already exists.");
			}
		}

		// The random part, from 0 to 1000000, gives each run its own marker name, though two runs
		// can still draw the same number.
		Files.createFile(Paths.get(args[0], "___" + (int) Math.round(Math.random() * 1000000) + "tmp"));

		do
		{
			int[] counter =
			{ 0 };
			try (DirectoryStream<Path> markers = Files.newDirectoryStream(dir,
					(x) -> x.toFile().getName().startsWith("___")))
			{
				markers.forEach(x -> counter[0]++);
			}
			System.out.println("sleep: " + counter[0]);
			// A single run sees only its own marker, so it keeps polling until another marker
			// appears in the directory.
			if (counter[0] >= 2)
			{
				System.out.println("Begin to move files");

				for (Path f : Files.newDirectoryStream(dir,
						(x) -> x.toFile().getName().startsWith("test")))
				{
					Path target = Paths.get(args[0], "tmp", f.getFileName().toString());

					System.out.println("start move file: " + f.getFileName() + " to " + target);

					try
					{
						// Any IOException from the move is printed and the loop goes on to the
						// next file.
						Files.move(f, target, StandardCopyOption.ATOMIC_MOVE,
								StandardCopyOption.REPLACE_EXISTING);
					}
					catch (IOException io)
					{
						System.out.println(io.getMessage());
					}

					System.out.println("success move file: " + f.getFileName());
				}
				System.out.println("End  move files");

				// Every marker is deleted, including those made by other runs. A failed delete is
				// printed and does not stop the rest.
				Files.newDirectoryStream(dir, (x) -> x.toFile().getName().startsWith("___"))
						.forEach((file) -> {
							try
							{
								Files.delete(file);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						});

				break;
			}

			Thread.sleep(50);
		}
		while (true);

	}
}
