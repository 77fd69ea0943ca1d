/*
 * Loads installation and version properties, then removes obsolete library files and directories
 * under the installation root after the user confirms on standard input. main calls
 * loadAllProperties, then do_upgrade, which resolves the root, prints the detected version and
 * runs file deletion before directory deletion. Both deletion steps list their targets, ask once
 * and abort by exception on any answer but Y. Every exception reaching main is reported through
 * dumpException and ends the process with status -1.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

public class LibsCleanup {

	static void do_upgrade(Map<String, String> props) throws IOException {
		// Candidate files are every name paired with every subdirectory, so while either array is
		// empty no file candidates arise.
		String[] FILES_TO_DELETE = new String[] { };
		String[] DIRS_TO_DELETE_FROM = new String[] { };
		String[] DIRS_TO_DELETE = new String[] { "persistence/db-classes/xstream-1.4.7", };

	    // A relative install.dir, like the "../" default, resolves against the working directory.
	    String installPath = props.get("install.dir");
	    if( installPath == null) {
	        installPath = "../";
	    }
	    
	    File instRoot = new File(installPath);
	    if (!instRoot.exists()) {
	    	throw new RuntimeException(String.format("Installation dir %s does not exist", instRoot.getAbsolutePath()));
	    }
	    
	    // A missing version key is formatted as the text null rather than failing.
	    System.out.printf("Found %s version %s.%s.%s in \"%s\"%n", 
                (props.get("branding") != null) ? props.get("branding") : "application",
                props.get("scanapp.version.major"),
                props.get("scanapp.version.minor"),
                props.get("scanapp.version.patch"),
                installPath);
	    
	    // A run with no files only prints a note and goes on to the directories.
	    delete_files(props, installPath, FILES_TO_DELETE, DIRS_TO_DELETE_FROM);
	    delete_directories(props, installPath, DIRS_TO_DELETE);
	}

	static void delete_files(Map<String, String> props, String installPath, String[] filenames, String[] subdirs) {
		List<File> filesToDelete = new ArrayList<File>();
		for(String name: filenames) {
			for(String subdir: subdirs) {
				// For example, name a.jar with subdir x under root r gives r/x/lib/a.jar.
				filesToDelete.add(new File(installPath + "/" + subdir + "/lib/" + name));
			}	
		}
		
		// filter out non-existent
		filesToDelete = filesToDelete.stream().filter(File::exists).collect(Collectors.toList());
		
	    if (filesToDelete.isEmpty()) {
	    	// nothing to delete here; continue with the directories
	    	System.out.println("No files to delete.");
	    	return;
	    }
		
		
	    System.out.printf("The following %d files are going to be deleted: %n", filesToDelete.size());
	    filesToDelete.forEach(file -> System.out.println("\t" + file.getAbsolutePath()));
	    
		System.out.print("Are you sure (Y/[N])? ");
		Scanner scanner = new Scanner(System.in);
		// Scanner.next reads one whitespace-delimited token; closed input throws
		// NoSuchElementException, which main also reports as a failure.
		if (!scanner.next().trim().equalsIgnoreCase("y")) {
				throw new RuntimeException("User aborted execution");
		}
		
		System.out.println("Deleting files...");
		filesToDelete.forEach(file -> {
	        // File.delete signals failure by returning false, so one undeletable file is reported
	        // and the loop continues with the rest.
	        boolean success = file.delete();
	        if( success) {
	            System.out.printf("\t%s ... DONE%n",  file.getAbsolutePath());	            
	        } else {
	            System.out.printf("\tFailed to delete %s%n", file.getAbsolutePath());
	        }
	    });		
		
	}	

	static void delete_directories(Map<String, String> props, String installPath, String[] dirs) {
		List<File> dirsToDelete = new ArrayList<File>();
		for(String name: dirs) {
			// With the default root this yields ../persistence/db-classes/xstream-1.4.7.
			dirsToDelete.add(new File(installPath + "/" + name));
		}
		
		// filter out non-existent and non-directory entries
		dirsToDelete = dirsToDelete.stream().filter(File::exists)
												 .filter( File::isDirectory)
												 .collect(Collectors.toList());
		
	    // Unlike delete_files, an empty result is treated as an error, so main exits with -1.
	    if (dirsToDelete.isEmpty()) {
	        throw new RuntimeException("No directories to delete, exiting.");
	    }

	    System.out.printf("The following %d directories are going to be deleted: %n", dirsToDelete.size());
	    dirsToDelete.forEach(file -> System.out.println("\t" + file.getAbsolutePath()));

		System.out.print("Are you sure (Y/[N])? ");
		Scanner scanner = new Scanner(System.in);
		if (!scanner.next().trim().equalsIgnoreCase("y")) {
				throw new RuntimeException("User aborted execution");
		}
			
		System.out.println("Deleting directories...");
		dirsToDelete.forEach(file -> {
	        // Failures are reported per directory; later directories are still attempted.
	        boolean success = deleteRecursive(file.toPath());
	        if( success) {
	            System.out.printf("\t%s ... DONE%n",  file.getAbsolutePath());	            
	        } else {
	            System.out.printf("\tFailed to delete %s%n", file.getAbsolutePath());
	        }
	    });	
		
	}		
	
	/**
	 * Delete folder recursively
	 * 
	 * @param directory the directory to delete.
	 * @return true if succeeded, false otherwise
	 */
	public static boolean deleteRecursive(Path directory) {
        try {
			// The walk deletes each file on visit and each directory only in postVisitDirectory,
			// after its contents are gone, so Files.delete never meets a non-empty directory. The
			// first IOException stops the walk, leaving whatever was already deleted removed.
			Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			        Files.delete(file);
			        return FileVisitResult.CONTINUE;
			    }

			    @Override
			    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			        Files.delete(dir);
			        return FileVisitResult.CONTINUE;
			    }
			});
			return true;
		} catch (IOException e) {
			dumpException("Directory deletion failed: ", e);
			return false;
		}
	}

	
	/**
	 * 
	 * @param f file containing properties
	 * @return dictionary with key-valus pairs
	 * @throws IOException 
	 */
	static Map<String, String> loadProps(File f) throws IOException {
	    Properties p = new Properties();
	    try(InputStream is = Files.newInputStream(f.toPath())) {
	        p.load(is);                         
	        // Only entries whose key and value are both strings are copied into the returned map.
	        return p.stringPropertyNames().stream().collect(Collectors.toMap(n -> n, p::getProperty));                                                                            
	    }
	}

	/**
	 * 
	 * @return dictionary containing installation and version properties
	 * @throws IOException any
	 */
	static Map<String, String> loadAllProperties() throws IOException {
	    // Search order is the working directory, then tools/, then ../tools/; the first existing
	    // path wins.
	    File root = new File("installation.properties");
	    if (!root.exists()) {
	    	root = new File("tools/installation.properties");
	    	if (!root.exists()) {
	    		root = new File("../tools/installation.properties");
	    	}
	    	if (!root.exists()) {
	    		throw new IOException("Cannot find \"installation.properties\" file.");
	    	}
		}
	    // version.properties is expected one level above the folder holding
	    // installation.properties.
	    root = root.getParentFile();
	    
	    if (!new File(root, "../version.properties").exists()) {
			throw new RuntimeException("Cannot find \"version.properties\" file.");
		}
	    
	    Map<String, String> props = loadProps(new File(root, "installation.properties"));
	    // Keys present in both files take their value from version.properties.
	    props.putAll(loadProps(new File(root, "../version.properties")));
	    return props;
	}

	public static void main(String[] args) {
    	try {
        	Map<String, String> props = loadAllProperties();
        	
			do_upgrade(props);									
		} catch (Exception e) {
			dumpException("Execution failed: ", e);	
			// Exit status -1 marks any failure, including the user declining a prompt.
			System.exit(-1);
		}
	}

	// auxilliary
	private static void dumpException(String msg, Throwable e) {
		// An exception without a message gets its stack trace printed so the cause is not lost.
		if(e.getMessage() != null) {
			System.err.println(msg + e.getMessage());
		} else {
			System.err.println(msg);
			e.printStackTrace(System.err);
		}
	}
	
}
