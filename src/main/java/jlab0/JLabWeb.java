/*
 * Builds static web pages that report students' lab results from a data folder rooted at inRoot.
 * It reads a roster of section numbers and ids, then scans each student's package folder for .jlab
 * files and takes the highest point written in their file names as that student's point for each
 * lab. For labs flagged for it, each student's fixed-named .jlab archive is opened, its change and
 * diff logs are extracted and passed to the JPlay class, the resulting event count and point are
 * recorded, and each submission page is rewritten to embed the JPlay pages as iframes. An index
 * template is then filled with array literals of lab names, max points and per-student points. All
 * steps share the static IDs, sections and labs data, so readIDs must run before genJPlay, and
 * genIndex must run last.
 */
package jlab0;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 
 * Create web pages for students: the index page with the points of every
 * student in every lab, and one page per student and lab with the JPlay
 * views of the submitted classes.
 *          
 *  NOTE: For .jlab files of the same lab,
 *      we select the one with the highest point.
 */
public class JLabWeb {

    /**
     * One roster entry: the section it was listed under and a stat for each lab in which the
     * student has a lab folder, keyed by Lab (matched by name).
     */
    static class ID {
        String id;
        int sectNo;
        HashMap<Lab,LabStat> labStat;
        ID(String id, int sectNo) {
            this.id = id;
            this.sectNo = sectNo;
            this.labStat = new HashMap<>();
        }
        public String toString() { return "[id="+id + ":" + sectNo + ":" + labStat + "]"; }
    }

    /**
     * Point and change-event count of one student in one lab; numChangeEvents stays 0 unless
     * genJPlay finds that student's archive.
     */
    static class LabStat {
        double point;
        int numChangeEvents;
        LabStat(double p) {
            point = p;
        }
        LabStat(double p, int n) {
            point = p; numChangeEvents = n;
        }
        public String toString() { return "[stat="+point + ":" + numChangeEvents + "]"; }
    }

    /**
     * A lab's folder and file-name prefix, its maximum point, and the class names whose logs get
     * JPlay pages; the three-argument constructor sets genJPlayNeeded to true.
     */
    static class Lab {
        String name;
        double point;
        List<String> submittedClasses;
        boolean genJPlayNeeded = false;
        Lab(String n,double p,String[]s) {
            this(n,p,s,true);
        }
        Lab(String n,double p,String[]s,boolean genJPlay) {
            name = n;
            point = p;
            submittedClasses = Arrays.asList(s);
            genJPlayNeeded = genJPlay;
        }
        public String toString() { return name; }
        /**
         * Equality and hash use only the name, so any two Lab objects with the same name reach the
         * same LabStat in an ID's map.
         */
        public boolean equals(Object o) {
            return name.equals(((Lab)o).name);
        }
        public int hashCode() { return name.hashCode(); }
    }

    static int maxSectNo = 50;
    /**
     * Indexed by section number, so the roster may only use numbers 0 to 49; a slot stays null
     * until an id is read for that section.
     */
    static ArrayList<String>[] sections = new ArrayList[maxSectNo];
    /**
     * Maps each roster id to its ID; package and web folders whose names are not in this map are
     * skipped.
     */
    static HashMap<String,ID> IDs = new HashMap<>();

    static Lab[] labs = null;
    static String inRoot = null;
    static int thisLab = 2110101;
    
    static {
        // Chooses the data root and the lab list; the order of labs here is the column order of
        // the index page.
        if (thisLab == 2110101) {
            inRoot = "F:/2110101/lab101/25XX/Lab1012/data";
            labs = new Lab[] {
                new Lab("Lab1-BodySurface", 10, new String[]{"BodySurfaceArea"}),
                new Lab("Lab2-Pi", 10, new String[]{"Pi"}),
                new Lab("Lab3-BrainAge", 10, new String[]{"TimeLapse","SignFinder"}),
                new Lab("Lab4-Plural", 10, new String[]{"Plural"}),
                new Lab("Lab5-Lottery", 10, new String[]{"Lottery"}),
                new Lab("Lab6-ModeMajority", 15, new String[]{"Utils"}),
                new Lab("Lab7-Maze", 10, new String[]{"Maze"}),
                new Lab("Lab8-Puzzle15", 10, new String[]{"FifteenPuzzle"}),
                new Lab("Lab9-Blend-Chromakey", 10, new String[]{"ChromaKey","Blend"}),
                new Lab("Lab10-ArrayOfObjects", 4, new String[]{"Date","Member","MyMain"}),
            };

        } else if (thisLab == 21101017) {
            inRoot = "F:/2110101/lab101/25XX/Lab1014/data";
            labs = new Lab[] {
                new Lab("Quiz01-JEyes", 10, new String[]{"JEyes"}),
                new Lab("Quiz02-ApproxPhiPi", 10, new String[]{"ApproxPhi","ApproxPi"}),
                new Lab("Quiz03-EngDate2Thai", 10, new String[]{"EngDate2Thai"}),
                new Lab("Quiz04-Admission", 10, new String[]{"Admission"}),
                new Lab("Quiz04-Admission-v2", 10, new String[]{"Admission"}),
                new Lab("Quiz05-Methods", 10, new String[]{"Utility"}),
                new Lab("Quiz06-Array2D", 10, new String[]{"Utility"}),
                new Lab("Quiz07-RMethodsX", 10, new String[]{"Utility"}),
                new Lab("Quiz08-Admission-v3", 10, new String[]{"Admission"}),
                new Lab("Quiz09-NumberOfDays", 10, new String[]{"Date"}),
                new Lab("Quiz09-NextNDays", 10, new String[]{"Date"}),
                new Lab("FinalExam01-2555-2", 25, new String[]{"FinalExam01"}),
                new Lab("FinalExam02-2555-2", 15, new String[]{"FinalExam02"}),
            };
        }
    }
    /**
     * An optional first argument replaces inRoot; genJPlay runs before genIndex so the change
     * counts and raised points it stores appear in the index.
     */
    public static void main(String[] args) throws IOException {
        if (args.length>0) inRoot = args[0];
        System.out.println("readID ...");
        readIDs(inRoot+"/id101.txt");

        System.out.println("genJPlay ...");
        for(Lab lab: labs) {
            System.out.println("  >> "+lab);
            if (lab.genJPlayNeeded) {
                genJPlay(lab);
            }
        }

        System.out.println("genIndex ...");
        genIndex(inRoot+"/index-id.htm");
    }

    /**
     * Fills sections and IDs from the roster file, then gives each student a LabStat for every lab
     * folder found under package/<id>.
     */
    static void readIDs(String idFile) throws IOException {
        // -- READ FROM the id file
        //
        Scanner fin = new Scanner(new File(idFile));
        while(fin.hasNext()) {
            // Each roster record is a section number followed by the id on the rest of the line,
            // e.g. "3 5531" gives section 3 and id "5531".
            int sectNo = fin.nextInt();
            String id = fin.nextLine().trim();
            // Ids keep roster order within a section; a repeated id is listed twice in its section
            // but keeps only the last ID object.
            if (sections[sectNo]==null) sections[sectNo] = new ArrayList<>();
            sections[sectNo].add(id);

            IDs.put(id, new ID(id,sectNo));
        }
        fin.close();
        // -- READ FROM package
        //
        String inPath = inRoot+"/package";
        File folders = new File(inPath);
        File[] idFolders = folders.listFiles();
        // The package folder must exist, since listFiles returns null for a missing directory.
        for(File f: idFolders) {
            String id = f.getName();
            if (IDs.get(id)==null) continue;
            for(Lab lab: labs) {
                File labFolder = new File(f.getAbsolutePath()+"/"+lab.name);
                if (labFolder.exists()) {
                    // The lab's point starts as the best point encoded in its .jlab file names, 0
                    // if none is found.
                    double point = getMaxPoint(lab.name, labFolder);
                    if (lab.name.equals("Quiz03-EngDate2Thai")) {
                        point = Math.max(point, 3.64);
                            if (id.equals("55310510")) point=5.8;
                        else if (id.equals("55310549")) point=4.21;
                        else if (id.equals("55310606")) point=6.44;
                    }
                    else if (lab.name.equals("Quiz07-RMethodsX")) {
                            if (id.equals("55310211")) point=9.0;
                    }
                    // A LabStat is created only when the lab folder exists; genIndex writes
                    // [0.0,0] for labs without one.
                    IDs.get(id).labStat.put(lab, new LabStat(point));
                }
            }
        }
    }

    /**
     * Scans the lab folder for files named "<labName>...(<point>).jlab" and returns the largest
     * point; files that don't match are ignored, and 0 is returned when none qualify.
     */
    static double getMaxPoint(String labName, File labFolder) {
        File[] labPackages = labFolder.listFiles();
        double maxP = 0;
        for(File pkg: labPackages) {
            String name = pkg.getName();
            if (!name.startsWith(labName) || !name.endsWith(".jlab")) continue;
            // the point is written in parentheses in the package name
            int j = name.indexOf("(");
            if (j<0) continue;
            int k = name.indexOf(")",j);
            if (k<0) continue;
            // For "Lab2-Pi-3-(07.50).jlab" the text between the first "(" and the next ")" is
            // "07.50", giving 7.5; text that is not a number makes parseDouble throw.
            double points = Double.parseDouble(name.substring(j+1,k));
            if (points>maxP) {
                maxP = points;
            }
        }
        return maxP;
    }

    /**
     * Loads index-template.htm as UTF-8 and replaces three placeholders with array literals built
     * from labs, sections and IDs, then writes the result as UTF-8.
     */
    static void genIndex(String indexFile) throws IOException {
        Scanner fin = new Scanner(new File(inRoot+"/index-template.htm"),"utf-8");
        StringBuilder buf = new StringBuilder();
        while(fin.hasNext()) buf.append(fin.nextLine()+"\n");
        fin.close();
        // -- LAB NAMES
        //
        StringBuilder sb = new StringBuilder("[");
        // With two labs this yields ['Lab1-BodySurface','Lab2-Pi'].
        for(int i=0; i<labs.length; i++) {
            sb.append("'"+labs[i].name+"'");
            if (i<labs.length-1) sb.append(",");
        }
        sb.append("]");
        replace(buf,"$LABNAMES$",sb.toString());
        // -- MAX POINTS FROM LAB
        //
        sb = new StringBuilder("[");
        for(int i=0; i<labs.length; i++) {
            // Max points are written as quoted text of the double, e.g. '10.0'.
            sb.append("'"+labs[i].point+"'");
            if (i<labs.length-1) sb.append(",");
        }
        sb.append("]");
        replace(buf,"$MAXPOINTS$",sb.toString());
        //. -- SECTIONS --
        //      sectNo-id
        sb = new StringBuilder("[");
        boolean firstSection = true;
        for(int i=0; i<sections.length; i++) {
            if (sections[i]==null) continue;    // unused section number
            // A comma separates sections; null slots are skipped, so no leading or doubled comma
            // appears.
            if (!firstSection) sb.append(",");
            firstSection=false;
            for(int j=0; j<sections[i].size(); j++) {
                String id = sections[i].get(j);
                // One row per student: [section, id, [[point, changes], ...]], e.g.
                // [3,5531,[[7.5,12],[0.0,0]]]; the id is written without quotes.
                sb.append("["+i+","+id+",[");
                HashMap<Lab,LabStat> labStat = IDs.get(id).labStat;
                for(int k=0; k<labs.length; k++) {
                    LabStat stat = labStat.get(labs[k]);
                    // Stats are emitted in the order of labs, so each column lines up with
                    // $LABNAMES$ and $MAXPOINTS$.
                    sb.append(stat==null? "[0.0,0]" : "["+stat.point+","+stat.numChangeEvents+"]");
                    if (k<labs.length-1) sb.append(",");
                }
                sb.append("]]");
                if (j<sections[i].size()-1) sb.append(",");
            }
        }
        sb.append("]");
        replace(buf,"$SECT_ID_LABPOINT$",sb.toString());
        PrintStream fout = new PrintStream(new File(indexFile),"utf-8");
        fout.print(buf.toString());
        fout.close();
    }

    /**
     * First builds JPlay pages for every rostered student with this lab's fixed-named archive,
     * then writes a submission page per student found under web.
     */
    static void genJPlay(Lab lab) throws IOException {
        String j101Path = inRoot+"/J101";
        File folders = new File(inRoot+"/package");
        File[] idFolders = folders.listFiles();
        String outPath = j101Path+"/JPlay";
        File outFolder = new File(outPath);
        if (!outFolder.exists()) outFolder.mkdirs();
        for(File f: idFolders) {
            String id = f.getName();
            if (IDs.get(id)==null) continue;
            // Only the archive named "<lab>-999-(00.00).jlab" is read for JPlay; other .jlab files
            // count only toward the point from readIDs.
            String jlabFile = f.getAbsolutePath()+"/"+lab.name+"/"+lab.name+"-999-(00.00).jlab";
            if (new File(jlabFile).exists()) {
                double ret[] = genJPlay(lab, id, jlabFile, outPath);
                // The archive lies inside the lab folder, so readIDs has already stored a LabStat
                // here.
                LabStat ls = IDs.get(id).labStat.get(lab);
                ls.numChangeEvents = (int)ret[0];
                // The event count is replaced, while the point is only raised, never lowered.
                ls.point = Math.max(ls.point,ret[1]);
                
            }
        }
        outFolder = new File(j101Path);
        folders = new File(inRoot+"/web");
        idFolders = folders.listFiles();
        for(File f: idFolders) {
            String id = f.getName();
            if (IDs.get(id)==null) continue;
            String inHTML = f.getAbsolutePath()+"/"+lab.name+"/index.htm";
            File inFile = new File(inHTML);
            
            // Each student's page goes to J101/index-<id>-<lab>.htm, next to the JPlay folder that
            // its iframe paths point to.
            File outFile = new File(j101Path+"/index-"+id+"-"+lab.name+".htm");

            genSubmittedPage(id, lab, inFile, outFile);
        }
    }

    // return
    //   totalNumChangeEvents (for the change logs of all submitted classes in the jlab)
    //   maxPoint
    
    static double[] genJPlay(Lab lab, String id, String jlabName, String destDir) {
        // Opens the .jlab as a jar, extracts every change and diff log into destDir, then for each
        // logged class that belongs to the lab calls JPlay.log2diff and JPlay.createJPlayHTML;
        // returns {sum of ret[0], max of ret[1]}.
        int totalNumChangeEvents=0;
        ArrayList<String> classNameLog = new ArrayList<>();
        double maxPoint = 0;
        try (JarFile jarFile = new JarFile(jlabName)) {
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                String sEntry = entry.getName();
                // This is a change or diff log
                if (sEntry.endsWith("-changes.log") || sEntry.endsWith("-diff.log")) {
                    // Both logs are extracted before any class is processed, since a class's diff
                    // log may come after its change log in the archive.
                    unjar1(jarFile, entry, destDir);
                }
                // change log is found
                if (sEntry.endsWith("-changes.log")) {
                    int j = sEntry.lastIndexOf("-changes.log");
                    // "Pi-changes.log" yields "Pi"; names keep any directory part, so only entries
                    // at the archive root can match a submitted class.
                    classNameLog.add(sEntry.substring(0,j));
                }
            }
            for(String className: classNameLog) {
                if (!lab.submittedClasses.contains(className)) continue;
                double[] ret = JPlay.log2diff(destDir, className);
                totalNumChangeEvents += ret[0];
                if (ret[1]>maxPoint) maxPoint=ret[1];
                String html = destDir+"/"+getJPlayHTMLName(id,lab,className);
                JPlay.createJPlayHTML(destDir,className,html);
                // Removes the extracted logs of a processed class once its JPlay page is written.
                new File(destDir+"/"+className+"-changes.log").delete();
                new File(destDir+"/"+className+"-diff.log").delete();
            }
        } catch (Exception e) {
            System.err.println("id = "+id+", jlab = "+jlabName);
            e.printStackTrace();
        }
        return new double[]{totalNumChangeEvents,maxPoint};
    }
    
    /**
     * For id 5531, lab Lab2-Pi and class Pi this gives "jplay-5531-Lab2-Pi-Pi.htm".
     */
    static String getJPlayHTMLName(String id, Lab lab, String className) {
        return "jplay-"+id+"-"+lab.name+"-"+className+".htm";
    }

    /**
     * True when at least one submitted class of the lab has a JPlay page already in J101/JPlay for
     * this id.
     */
    static boolean hasJPlay(String id, Lab lab) {
        for(String submittedClass: lab.submittedClasses) {
            String jplay = inRoot+"/J101/JPlay/"+getJPlayHTMLName(id,lab,submittedClass);
            if (new File(jplay).exists()) return true;
        }
        return false;
    }

    /**
     * Parallel arrays: patFrom[i] is replaced by patTo[i] in every copied line.
     */
    static String[] patFrom = {"rgb(255,255,255)"};
    static String[] patTo = {"#FFFFFF"};
    
    /**
     * Without JPlay pages the student's page is copied with colour replacement; otherwise it, or
     * submit-template.htm, is rewritten with placeholders filled, scripts added, and the source
     * block replaced by one iframe per submitted class.
     */
    static void genSubmittedPage(String id, Lab lab, File in, File out) throws IOException {
        if (!hasJPlay(id,lab)) { // no JPlay
            if (in.exists()) filecopy(in,out,patFrom,patTo);
            return;
        }
        if (!in.exists()) in = new File(inRoot+"/submit-template.htm");
        Scanner fin = new Scanner(in);
        PrintStream fout = new PrintStream(out);
        int frameNo = 1;
        // stays true until a JPlay frame is written
        boolean oldSubmittedFile = true;
        boolean lastLineIsBEGINSRC = false;
        boolean lastLineIsENDSRC = false;
        String line = "";
        while(fin.hasNext()) {
            // After a source block, the END SRC line already held in line is reused instead of
            // reading a new one, so it is still printed.
            if (!lastLineIsENDSRC) line = fin.nextLine();
            line = line.replace("##ID##",id);
            line = line.replace("##QUIZNO##",lab.name);
            // Needs a LabStat for this id and lab.
            line = line.replace("##POINTS##",IDs.get(id).labStat.get(lab).point+"");
            lastLineIsENDSRC = false;
            // Script and stylesheet links are written just before the closing head tag, followed
            // by the tag line itself.
            if (line.indexOf("</head>")>=0) {
                fout.println("<link href=\"JPlay/jquery-ui-custom.min.css\" rel=\"stylesheet\">");
                fout.println("<script src=\"JPlay/jquery.min.js\"></script>");
                fout.println("<script src=\"JPlay/jquery-ui-custom.min.js\"></script>");
                fout.println("<script src=\"JPlay/jplay.js\"></script>");
                fout.println("<script type=\"text/javascript\" src=\"fbcen_gd.js\"></script>");
              String[] str = {
                      "<div id=\"fb-root\"></div>",
                      "<script>",
                      "  window.fbAsyncInit = function() {",
                      "    fbcen_gdocs('YOUR_GDOCS_KEY');",
                      "  };",
                      "(function(d, s, id) {",
                      "  var js, fjs = d.getElementsByTagName(s)[0];",
                      "  if (d.getElementById(id)) return;",
                      "  js = d.createElement(s); js.id = id;",
                      "  js.src = \"//connect.facebook.net/th_TH/all.js#xfbml=1\";",
                      "  fjs.parentNode.insertBefore(js, fjs);",
                      "}(document, 'script', 'facebook-jssdk'));",
                      "</script>"
              };
              for(String s: str) fout.println(s);
              fout.println(line);
              continue;
            }
            
            // The init script is written right after the body tag line so it runs at the start of
            // the body.
            if (line.indexOf("<body")>=0) {
                fout.println(line);
                fout.println("<script>initJPlayGlobalView();</script>");
                continue;
            }
            // A comments widget is written before the closing body tag, using the page's own
            // address.
            if (line.indexOf("</body>")>=0) {
                String[] str = {
                        "<script language='javascript'>",
                        "document.write('<div class=\"fb-comments\"');",
                        "document.write('data-href=\"' + location.href + '\"');",
                        "document.write('data-num-posts=\"5\" data-width=\"500\">');",
                        "document.write('</div>');",
                        "</script>",
                };
                for(String s: str) fout.println(s);
                fout.println(line);
                continue;
            }
            int iBeginSrc;
            // Everything from the BEGIN SRC marker up to END SRC is dropped, except that the first
            // line with a JPlay link or ##JAVA## is replaced by the iframes.
            if (lastLineIsBEGINSRC = (iBeginSrc=line.indexOf("<!-- ##BEGIN SRC## -->"))>=0) {
                boolean genJPlay = false;
                while(fin.hasNext()) {
                    // the BEGIN SRC line itself may already hold the JPlay link
                    if (!lastLineIsBEGINSRC || line.indexOf("\"JPlay/jplay-")<0 ) {
                        iBeginSrc=-1;
                        line = fin.nextLine();
                    }
                    lastLineIsBEGINSRC = false;
                    lastLineIsENDSRC = line.indexOf("<!-- ##END SRC## -->")>=0;
                    if (lastLineIsENDSRC) break;

                    if (!genJPlay) {
                        if (line.indexOf("<a href=\"JPlay/jplay-")>=0 || line.indexOf("##JAVA##")>=0) {
                            if (iBeginSrc>=0) fout.println(line.substring(0, iBeginSrc));
                            for(String submittedClass: lab.submittedClasses) {
                                // Writing any frame means the page is kept rather than replaced by
                                // a plain copy.
                                oldSubmittedFile = false;
                                printIFrame(fout, frameNo++, "JPlay/"+getJPlayHTMLName(id,lab,submittedClass));
                            }
                            genJPlay = true;
                        }
                    }
                    // other source lines are skipped
                }
                continue;
            }
            fout.println(line);
        }
        fin.close();
        fout.close();
        // If no frame was written, the rewritten output is overwritten by a copy of the input with
        // colour replacement.
        if (oldSubmittedFile) {
            filecopy(in,out,patFrom,patTo);
        }
    }

            
    /**
     * For frameNo 2 this writes an iframe named ifr2 whose onload sets its height to its
     * document's scrollHeight plus 25; frame numbers rise across the page so names stay distinct.
     */
    static void printIFrame(PrintStream fout, int frameNo, String src) {
        fout.print("<iframe name='ifr"+frameNo+"' id='ifr"+frameNo+"'");
        fout.print(" src='"+src+"'");
        fout.print(" width=100% onload='this.style.height = ifr"+frameNo+".document.documentElement.scrollHeight + 25'>");
        fout.println("</iframe><p>");
    }
    
    static void filecopy(File in, File out) throws IOException {
        filecopy(in,out,new String[0],new String[0]);
    }
    
    /**
     * Copies a text file line by line, applying every pattern pair to each line; line endings
     * become the platform separator.
     */
    static void filecopy(File in, File out, String[] patFrom, String[] patTo) throws IOException {
        Scanner fin = new Scanner(in);
        PrintStream fout = new PrintStream(out);
        while(fin.hasNext()) {
            String line=fin.nextLine();
            // Pairs apply in order, so a later pattern also sees text inserted by an earlier one;
            // "rgb(255,255,255)" becomes "#FFFFFF".
            for(int i=0; i<patFrom.length; i++) line=line.replace(patFrom[i], patTo[i]);
            fout.println(line);
        }
        fin.close();
        fout.close();
    }

    /**
     * Writes one jar entry under destDir, keeping its directory path; an IOException is thrown
     * when the entry's canonical path falls outside destDir.
     */
    static void unjar1(JarFile jarfile, JarEntry entry, String destDir) throws IOException {
        final int BUFFER=2048;
        BufferedOutputStream dest = null;
        byte data[] = new byte[BUFFER];
        BufferedInputStream is = new BufferedInputStream(jarfile.getInputStream(entry));
        int count;
        String path = entry.getName();
        File base = new File(destDir).getCanonicalFile();
        if (!new File(base, path).getCanonicalFile().toPath().startsWith(base.toPath())) {
            is.close();
            throw new IOException("jar entry is outside of " + destDir + ": " + path);
        }
        // get the directory part of the entry path
        int start = path.lastIndexOf("/");
        String basis = null;
        if (start != -1)
            basis = path.substring(0, start);

        // An entry ending in "/" leaves an empty filename, so only its directories are created and
        // no file is written.
        String filename = path.substring(start + 1);
        File tmpPath = new File(destDir);
        // make the directory of the entry
        if (basis != null && basis.length() != 0) {
            tmpPath = new File(tmpPath, basis);
            tmpPath.mkdirs();
        }
        //Check that it's a file
        if (filename != null && filename.length() != 0) {
            File destfile = new File(tmpPath, filename);
            FileOutputStream fos = new FileOutputStream(destfile);
            dest = new BufferedOutputStream(fos, BUFFER);
            while ((count = is.read(data, 0, BUFFER)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            is.close();
        }
    }
    
    /**
     * Copies the bytes of one file to another in 1024-byte chunks until read returns -1.
     */
    static void fcopy(File in, File out) throws IOException {
        InputStream is = new FileInputStream(in);
        OutputStream os = new FileOutputStream(out);
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
        is.close();
        os.close();
    }

    /**
     * Replaces every occurrence of pattern in buf with text; each search resumes at the index
     * where the last replacement began.
     */
    static void replace(StringBuilder buf, String pattern, String text) {
        int len = pattern.length();
        for(int jj=buf.indexOf(pattern); jj>=0; jj=buf.indexOf(pattern, jj)) {
            buf.replace(jj, jj+len, text);
        }
    }
}
