/*
 * Finds classpath entries whose relative path matches a star pattern, either as class names or as
 * readable resources. The public methods strip a classpath prefix to choose between scanning one
 * root or every classpath entry. They build a pattern and hand a handler to scan(), which walks
 * directories with scanFolder() and jar files with scanJar(). Each match is passed to the handler,
 * which fills the list that is returned.
 */
package v.server.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import v.common.helper.FileUtil;
import v.common.helper.IOHelper;
import v.common.io.BytesInputStream;
import v.common.io.BytesOutputStream;

public final class ClassHelper{
	/**
	 * Uses the context class loader's root instead of a given class's code source.
	 */
	public static final List<String> scanClasses(String location) throws IOException{
		return scanClasses(null, location);
	}
	
	/**
	 * A location with neither prefix keeps all = true, so every classpath entry is scanned.
	 */
	public static final List<String> scanClasses(Class<?> clazz, String location) throws IOException{
		boolean all = true;
		
		if(location.startsWith("classpath*:")){
			location = location.substring(11);
		}else if(location.startsWith("classpath:")){
			all = false;
			location = location.substring(10);
		}
		
		String tmp = location.replace('.', '/');
		
		if(tmp.charAt(tmp.length() - 1) == '*'){
			tmp = tmp + ".class";
		}else{
			tmp = tmp + "*.class";
		}
		
		ClassScanHandler handler = new ClassScanHandler();
		
		URL locationURL;
		
		// The root is either the context class loader's "" resource or the directory or jar
		// holding clazz.
		if(clazz == null){
			locationURL = Thread.currentThread().getContextClassLoader().getResource("");
		}else{
			locationURL = clazz.getProtectionDomain().getCodeSource().getLocation();
		}
		
		scan(locationURL, tmp, all, handler);
		
		return handler.clazzes;
	}
	
	/**
	 * 只能加载, 无法保持
	 */
	public static final List<ClassResource> scanResources(String location) throws IOException{
		return scanResources(null, location, true);
	}
	
	/**
	 * 只能加载, 无法保持
	 */
	public static final List<ClassResource> scanResources(Class<?> clazz, String location) throws IOException{
		return scanResources(clazz, location, true);
	}
	
	/**
	 * Unlike scanClasses, the location is not dot-converted and needs a classpath prefix; in
	 * decides whether each match gets an open stream.
	 */
	public static final List<ClassResource> scanResources(Class<?> clazz, String location, boolean in) throws IOException{
		boolean all;
		
		if(location.startsWith("classpath*:")){
			all = true;
			location = location.substring(11);
		}else if(location.startsWith("classpath:")){
			all = false;
			location = location.substring(10);
		}else{
			// No prefix means nothing is scanned and an empty list is returned.
			return new LinkedList<ClassResource>();
		}
		
		ResourceScanHandler handler = new ResourceScanHandler(in);
		
		URL locationURL;
		
		if(clazz == null){
			locationURL = Thread.currentThread().getContextClassLoader().getResource("");
		}else{
			locationURL = clazz.getProtectionDomain().getCodeSource().getLocation();
		}
		
		scan(locationURL, location, all, handler);
		
		return handler.resources;
	}
	
	/**
	 * Matches are reported in path order: first the root from locationURL, then, when all is set,
	 * the other classpath entries in the order given.
	 */
	private static final void scan(URL locationURL, String location, boolean all, ClassHandler handler) throws IOException{
		if(location.length() > 0){
			if(location.charAt(0) == '/'){
				location = location.substring(1);
			}
		}
		
		// A location that is empty or only "/" matches nothing, so no handler is called.
		if(location.isEmpty()){
			return;
		}
		
		Pattern pattern = Pattern.compile(FileUtil.starStrToRegex(location));
		
		List<File> paths = new LinkedList<File>();
		File classFolder = null;
		
		if(locationURL != null){
			// The URL goes through URI so escaped characters become a plain file path; the
			// canonical form lets it be compared with classpath entries below.
			classFolder = new File(URI.create(locationURL.toString()).getSchemeSpecificPart()).getCanonicalFile();
			paths.add(classFolder);
		}
		
		if(all){
			String prop = System.getProperty("java.class.path");
			String separator = System.getProperty("path.separator");
			
			for(String p : prop.split(separator)){
				File file = new File(p).getCanonicalFile();
				
				// Entries that do not exist, or that equal the root already added, are skipped so
				// the root is not scanned twice.
				if(file.exists() && !file.equals(classFolder)){
					paths.add(file);
				}
			}
		}
		
		// Anything that is a plain file, not a folder, is read as a jar.
		for(File path : paths){
			if(path.isDirectory()){
				scanFolder("", path, pattern, handler);
			}else if(path.isFile()){
				scanJar(path, pattern, handler);
			}
		}
	}
	
	/**
	 * baseName holds the path relative to the scan root, ending in '/', so names match in the same
	 * form as jar entry names.
	 */
	private static final void scanFolder(String baseName, File folderFile, Pattern pattern, ClassHandler handler) throws IOException{
		File[] files = folderFile.listFiles();
		
		if(files == null){
			return;
		}
		
		for(File file : files){
			String filePath = baseName + file.getName();
			
			if(file.isDirectory()){
				scanFolder(filePath + '/', file, pattern, handler);
			}else{
				if(pattern.matcher(filePath).matches()){
					handler.handleFile(filePath, file);
				}
			}
		}
	}
	
	/**
	 * The stream is closed once the loop ends, so handlers must read an entry during their
	 * callback.
	 */
	private static final void scanJar(File file, Pattern pattern, ClassHandler handler) throws IOException{
		JarInputStream jarIn = new JarInputStream(new FileInputStream(file));
		JarEntry jarEntry;
		
		try{
			while((jarEntry = jarIn.getNextJarEntry()) != null){
				if(!jarEntry.isDirectory()){
					String entryName = jarEntry.getName();
					
					if(pattern.matcher(entryName).matches()){
						handler.handleJarFile(file, entryName, jarIn, jarEntry);
					}
				}
			}
		}finally{
			jarIn.close();
		}
	}
	
	/**
	 * Callback for each matched file; one instance collects the results of a whole scan.
	 */
	private interface ClassHandler{
		public void handleFile(String filePath, File file) throws IOException;
		public void handleJarFile(File jarFile, String entryName, JarInputStream currentIn, JarEntry currentEntry) throws IOException;
	}
	
	private static final class ClassScanHandler implements ClassHandler{
		protected final List<String> clazzes = new LinkedList<String>();
		
		public ClassScanHandler(){
		}
		
		/**
		 * The pattern always ends in ".class", so the last six characters are that suffix, e.g.
		 * "a/B.class" gives "a.B".
		 */
		public void handleFile(String filePath, File file){
			// strip ".class" and turn the path into a class name
			String clazz = filePath.substring(0, filePath.length() - 6).replace('/', '.');
			
			addName(clazz);
		}
		
		public void handleJarFile(File jarFile, String entryName, JarInputStream currentIn, JarEntry currentEntry){
			String clazz = entryName.substring(0, entryName.length() - 6).replace('/', '.');
			
			addName(clazz);
		}
		
		/**
		 * Drops JDK and JDK-internal package names so only application classes are returned.
		 */
		private void addName(String clazz){
			if(clazz.startsWith("java.")){
				return;
			}
			
			if(clazz.startsWith("javax.")){
				return;
			}
			
			if(clazz.startsWith("sun.")){
				return;
			}
			
			if(clazz.startsWith("com.sun.")){
				return;
			}
			
			if(clazz.startsWith("org.relaxng.datatype.")){
				return;
			}
			
			clazzes.add(clazz);
		}
	}
	
	private static final class ResourceScanHandler implements ClassHandler{
		protected final List<ClassResource> resources = new LinkedList<ClassResource>();
		protected final boolean in;
		
		public ResourceScanHandler(boolean in){
			this.in = in;
		}
		
		/**
		 * The stream opened here is not closed by this class; the caller owns it.
		 */
		public void handleFile(String filePath, File file) throws IOException{
			InputStream in = this.in ? new FileInputStream(file) : null;
			resources.add(new ClassResource(file.getPath(), file.getName(), in));
		}
		
		public void handleJarFile(File jarFile, String entryName, JarInputStream currentIn, JarEntry currentEntry) throws IOException{
			// The '!' separates the jar path from the entry, e.g. "lib/x.jar!conf/a.xml" with file
			// name "a.xml".
			String filePath = jarFile.getPath() + '!' + entryName;
			int lastIdx = entryName.lastIndexOf('/');
			String fileName = lastIdx == -1 ? entryName : entryName.substring(lastIdx + 1);
			BytesInputStream in = null;
			
			if(this.in){
				// the jar stream is shared, so the entry is copied into memory
				int total = (int)currentEntry.getSize();
				
				// getSize() is -1 when the size is not known, so 1024 is used as the starting size
				// instead.
				if(total <= 0){
					total = 1024;
				}
				
				BytesOutputStream out = new BytesOutputStream(total);
				IOHelper.rw(currentIn, out);
				in = out.toInput();
			}
			
			resources.add(new ClassResource(filePath, fileName, in));
		}
	}
	
	/**
	 * One matched file's path, short name and, when streams were requested, its contents;
	 * otherwise in is null.
	 */
	public static final class ClassResource{
		public ClassResource(String filePath, String fileName, InputStream in){
			this.filePath = filePath;
			this.fileName = fileName;
			this.in = in;
		}
		
		protected final String filePath;
		protected final String fileName;
		protected final InputStream in;
		
		public String getFilePath(){
			return filePath;
		}
		
		public String getFileName(){
			return fileName;
		}
		
		public InputStream getIn(){
			return in;
		}
		
		@Override
		public String toString(){
			return fileName;
		}
	}
}
