/*
 * Turns a per-class change log of code snapshots into a diff file of line-edit events, then fills
 * an HTML template with those events and opens it in the browser. main either runs log2diff on
 * every non-empty change log in the working directory, or handles one class through showJPlayHTML.
 * That path runs log2diff, reads the diff file back in createJPlayHTML and hands it to writeHTML.
 * log2diff compares consecutive snapshots with diffCodes and appends the events to the diff file.
 * It then rewrites the change log to a count header plus the last snapshot, so the next run
 * continues from that snapshot.
 */
package jlab0;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Scanner;

/** 
 * This class supports log2diff JPlay operation
 */
public class JPlay {	
	/** insert, delete, replace, nop (no operation) operations. */
	final static char	INSERT  = 'I';
	final static char	DELETE  = 'D';
	final static char	REPLACE = 'R';
	final static char	NOP     = '-';
	
	final static String NUMCHANGES = "$#changes$=";
	final static String ALLLOG_FILE  = "-all.log";
	final static String LOG_FILE  = "-changes.log";
	final static String DIFF_FILE = "-diff.log";
	
	/**
	 * Only main sets this to true, so log2diff called from other code does not copy to the all-log
	 * file.
	 */
	static boolean append2AllLog=false;
	static int nCompiles=0, nKeyStrokes=0;

	public static void main(String[] args) {
		append2AllLog=true;
		try 
		{
			// Accepts "-show Name" or a bare "Name"; "-update" with optional numbers processes
			// every log instead.
			if (args.length==2 && args[0].equalsIgnoreCase("-show")) {
				showJPlayHTML(args[1]);
			} 
			else if (args.length>=1) {
				if (args[0].equalsIgnoreCase("-update")) {
					if (args.length>1) nCompiles = Integer.parseInt(args[1]);
					if (args.length>2) nKeyStrokes = Integer.parseInt(args[2]); 
					log2diffAll();
				}
				else
					showJPlayHTML(args[0]);
			} 
		} catch (Exception e) {
			System.err.println("Sorry! can't replay the code");
			e.printStackTrace();
		}
	}
	
	private static void showJPlayHTML(String className) throws Exception {
		log2diff(".", className);
		String html = "JPlay/jplay-" + className + ".htm";
		createJPlayHTML(".", className, html);
		Desktop desktop   = Desktop.getDesktop ();
		String fullPath = new File(".").getAbsolutePath().replace("\\", "/")+"/"+html;
		// The check uses the relative path; if createJPlayHTML returned early because there was no
		// diff file, no page exists and nothing is opened.
		if (new File(html).exists())
			desktop.browse(new File(fullPath).toURI());
		else 	
			System.err.println("Can't replay coding :(");
	}
	
	public static  void createJPlayHTML(String dir, String className, String html) throws Exception {
		String diffFile = dir+"/"+className+DIFF_FILE;
		if (!new File(diffFile).exists()) {
			System.err.println("createJPlayHTML: no diff : "+html);
			return;
		}
		Scanner fDiff = new Scanner(new File(diffFile));
		StringBuilder log = new StringBuilder();
		// nextLine drops the line breaks, so the ",\r\n"-terminated entries join into one
		// comma-separated list of objects.
		while (fDiff.hasNext()) {
			String t = fDiff.nextLine();
			log.append(t);
		}
		fDiff.close();		
		writeHTML(className, log.toString(), html);
	}
	public static void log2diffAll() throws Exception {
		File logs = new File(".");
		File[] logFiles = logs.listFiles();
		for (File f: logFiles) {
			String fn = f.getName();
			if (f.length()>0)
				if (fn.endsWith(LOG_FILE)) {
					String className = fn.substring(0,fn.length()-LOG_FILE.length());
					log2diff(".", className);
				}
		}
	}
	static int getNumChanges(String logFile) throws Exception {
		// -1 marks a log without the count header, that is, one that log2diff has not yet
		// rewritten.
		int n = -1;
		Scanner fLog = new Scanner(new File(logFile));
		if (fLog.hasNext()) {
			String t=fLog.nextLine();
			if (t.startsWith(NUMCHANGES))
				n = Integer.parseInt(t.substring(NUMCHANGES.length()));
		}
		fLog.close();
		return n;
	}
	/**
	 * logFile contains a sequence of code snapshots, i.e.,
	 *    [aline code]
	 *    $$1
	 *    [aline code]
	 *    $$2 -- event report
	 *    
	 * Each change event is appended to the diff file as
	 *  {time:..., code:[diff ops]}
	 *  
	 * @param dir
	 * @param className
	 * @return number of change events and the maximum point
	 * @throws Exception
	 */
	public static double[] log2diff(String dir, String className) throws Exception {
		String pre = dir+"/"+className;
		String allLogFile = pre + ALLLOG_FILE;
		String logFile = pre + LOG_FILE;
		String diffFile = pre + DIFF_FILE;
				
		int     numChangeEvents = getNumChanges(logFile);	
		boolean hasInitNumChange = numChangeEvents>=0; 
		if (!hasInitNumChange) numChangeEvents = 0;
		// With a header, the first snapshot is the one carried over from the last run and was
		// already diffed, so it only becomes lastCode. Without a header, the first snapshot is
		// diffed against an empty list and produces one insert per line.
		boolean skipCurCode=hasInitNumChange;
		ArrayList<String> lastCode = new ArrayList<String>();
		ArrayList<String> curCode  = new ArrayList<String>();
		StringBuilder log = new StringBuilder();
		
		Scanner fLog = new Scanner(new File(logFile));
		if (hasInitNumChange) 
			fLog.nextLine();
		
		int f7Count=-1, f6Count=-1;		
		double point=0, fullpoint=0, maxPoint=0;
		while (fLog.hasNextLine()) {
			String aline = fLog.nextLine();
			if (aline.startsWith("$$1")) {
				String diffOPs = "";
				if (!skipCurCode)
					diffOPs = diffCodes(lastCode, curCode);
				if (diffOPs.length() > 0) {
					String time = getValue(aline, "k");			
					log.append("{time:" +time);
					log.append(", code:"+ diffOPs+"},\r\n");
					numChangeEvents++;
				}
				// Loops while the next whitespace-delimited token is exactly "$$2"; each such
				// report line becomes an event with empty code.
				while (fLog.hasNext("\\$\\$2")) {
					String aline1 = fLog.nextLine();
					String time2 = getValue(aline1, "k");			
					// A report without its own k= time reuses the time from the preceding $$1
					// line.
					if (time2.length()==0)
						time2  = getValue(aline, "k");
					log.append("{time:" +time2);
					// If any value is missing or fails to parse, the rest are skipped and keep
					// their values from the previous report; the counts start at -1 so they are
					// omitted until first reported.
					try {
						f7Count = Integer.parseInt(getValue(aline1, "F7"));
						f6Count = Integer.parseInt(getValue(aline1, "F6"));
						point   = Double.parseDouble(getValue(aline1, "p"));
						fullpoint= Double.parseDouble(getValue(aline1, "f"));
						if (point>maxPoint)
							maxPoint = point;
					} catch (Exception e) {}
					if (f7Count>0)
						log.append(", F7:"+f7Count);
					if (f6Count>0)
						log.append(", F6:"+f6Count + ", p:"+String.format("%.2f", 100*point/fullpoint));
					log.append(", code:[]},\r\n");
					numChangeEvents++;
				}
				skipCurCode=false;
				// The lists are swapped instead of copied, and the old lastCode list is reused as
				// the empty curCode.
				ArrayList<String> temp = lastCode; 
				lastCode = curCode;  // swap lastCode and curCode
				curCode  = temp;
				curCode.clear();
			} else {
				// Backslash, apostrophe and '<' become numeric HTML references so each line can
				// sit in a single-quoted string in the page.
				aline = aline.replace("\\","&#92;");
				aline = aline.replace("'", "&#39;");
				aline = aline.replace("<", "&#60;");
				// The "#" prefix makes trim strip only trailing whitespace and keeps indentation,
				// for example "  x=1;  " becomes "  x=1; ". Repeating these steps on an already
				// processed line leaves it unchanged, so the carried-over snapshot still compares
				// equal.
				aline = ("#"+aline).trim().substring(1) + " ";	
				curCode.add(aline);
			}
		}
		fLog.close();		
		// Appends, so events build up across runs.
		BufferedWriter fDiff = new BufferedWriter(new FileWriter(diffFile, true));
		String logString = log.toString();
		fDiff.write(logString, 0, logString.length());	
		fDiff.close();
		if (append2AllLog) {
			BufferedWriter fAllLog = new BufferedWriter(new FileWriter(allLogFile, true));
			
			fLog = new Scanner(new File(logFile));
			// Skips the carried-over snapshot, which was already copied on an earlier run.
			if (hasInitNumChange) while (fLog.hasNext()) {
				String t=fLog.nextLine();
				if (t.startsWith("$$1")) break;
			}
			while (fLog.hasNextLine()) {
				String t = fLog.nextLine()+"\r\n";
				fAllLog.write(t, 0, t.length());
			}
			fLog.close();
			fAllLog.close();
			
		}
		PrintStream pLog = new PrintStream(new File(logFile));
		pLog.println(NUMCHANGES+numChangeEvents);
		for (String t: lastCode) {
			pLog.println(t);
		}
		pLog.println("$$1");
		pLog.close();
		// The event count is returned as a double alongside the best point.
		return new double[]{numChangeEvents,maxPoint};
	}
	static void writeHTML(String className, String log, String html) throws IOException {
		Scanner fPlay = new Scanner(new File("JPlay/jplay.htm"), "utf-8");
		StringBuilder buf = new StringBuilder();
		while (fPlay.hasNext()){
			String aline = fPlay.nextLine();
			buf.append(aline+"\n");
		}
		fPlay.close();
		String out = buf.toString();
		out = out.replace("$FILENAME$", className+".java");
		out = out.replace("$CODECHANGE$", log);
		PrintStream fout = new PrintStream(new File(html),"utf-8");
		fout.println(out);
		fout.close();
		return ;
	}
	static String diffCodes(ArrayList<String> lastCode, ArrayList<String> curCode)
	{
		// This is a line-level edit-distance table: ed holds costs and op holds the step chosen
		// for each cell.
		int[][] ed    = new int[lastCode.size()+1][curCode.size()+1];
		int[][] op    = new int[lastCode.size()+1][curCode.size()+1];
		for (int i=0; i<ed.length; i++) {
			ed[i][0]=i; 
			op[i][0]=DELETE;
		}
		for (int j=0; j<ed[0].length; j++) {
			ed[0][j]=j; 
			op[0][j]=INSERT;
		}
		for (int i=1; i<ed.length; i++) {
			for (int j=1; j<ed[0].length; j++) {
				if (lastCode.get(i-1).equals(curCode.get(j-1))) {
					ed[i][j]=ed[i-1][j-1];
					op[i][j]=NOP;
				} else if (ed[i-1][j] <= ed[i][j-1] && ed[i-1][j] <= ed[i-1][j-1]) {
					ed[i][j] = ed[i-1][j]+1;
					op[i][j] = DELETE;
				} else if (ed[i][j-1] <= ed[i-1][j] && ed[i][j-1] <= ed[i-1][j-1]) {
					ed[i][j] = ed[i][j-1]+1;
					op[i][j] = INSERT;
				} else {
					ed[i][j] = ed[i-1][j-1]+1;
					op[i][j] = REPLACE;
				}
			}
		}
		String out = "";
		int i=lastCode.size(), j=curCode.size();
		// Backtracking from the end emits operations from the last line to the first, so the
		// old-list indices stay valid when they are applied in order. For example, [a,b] to [a,c]
		// gives [['R', 1, 'c']].
		while (i>0 || j>0) {
			if (op[i][j]==NOP){
				i--; j--;
			} else if (op[i][j]==DELETE) {
				out += "['D', "+(i-1)+"],";
				i--;
			} else if (op[i][j]==INSERT) {
				out += "['I', "+i+", '"+curCode.get(j-1)+"'],";
				j--;
			} else if (op[i][j]==REPLACE) {
				out += "['R', "+(i-1)+", '"+curCode.get(j-1)+"'],";
				i--; j--;
			} else {
				assert(false);
			}			
		}
		// The trailing comma is removed, and identical snapshots give "".
		return (out.length()==0) ? "": "[" + out.substring(0,out.length()-1) + "]";
	}
	
	/**
	 * Returns the text after "key=" up to the next comma or the end, for example ("$$2 k=12,
	 * F7=3", "F7") gives "3". It returns "" when the key is absent, which makes the callers'
	 * parsing throw.
	 */
	static String getValue(String text, String key) {
		key+="=";
		int i = text.indexOf(key);
		if (i<0)
			return "";
		i+=key.length();
		int j = text.indexOf(",", i);
		if (j<0) j=text.length();
		return text.substring(i,j);
	}
}
