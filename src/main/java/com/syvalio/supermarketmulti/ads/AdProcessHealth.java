/*
 * Gathers health readings about the running process: a sample of native TLS key count, total PSS
 * and thread count, a check that another pid is still the same live process, whether an ad SDK
 * download service is running, and how many ad native libraries are mapped here. The readers catch
 * their own failures and report -1 or an empty string for unknown, so callers must treat negative
 * results as "could not tell", not as zero. The static counters and maps fields keep the latest
 * results for later reporting.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class AdProcessHealth {
    /**
     * Each field is -1 when its reading failed.
     */
    static final class Sample { final int tls; final int pss; final int threads; Sample(int tls,int pss,int threads){this.tls=tls;this.pss=pss;this.threads=threads;} }

    static Sample sample() {
        int tls=-1,pss=-1,threads=-1;
        // LinkageError covers the native method not being bound; tls then stays -1.
        try { tls=nativeTlsKeys(); } catch (LinkageError|RuntimeException ignored) {}
        try { Debug.MemoryInfo info=new Debug.MemoryInfo(); Debug.getMemoryInfo(info); pss=info.getTotalPss(); }
        catch (RuntimeException ignored) {}
        try (BufferedReader reader=new BufferedReader(new FileReader("/proc/self/status"))) {
            // substring(8) skips the 8 characters of "Threads:", so "Threads:\t42" yields 42.
            for (String lineRead; (lineRead=reader.readLine()) != null;) if (lineRead.startsWith("Threads:")) {threads=Integer.parseInt(lineRead.substring(8).trim());break;}
        } catch (Exception ignored) {}
        return new Sample(tls,pss,threads);
    }
    // Process start time: field 22 of /proc/<pid>/stat, counted after the command name.
    static String startStamp(int pid) {
        if (pid<=0) return "";
        try (BufferedReader reader=new BufferedReader(new FileReader("/proc/"+pid+"/stat"))) {
            String line=reader.readLine(); if (line==null) return "";
            // Cutting after the last ')' plus the following space skips a command name that may
            // itself contain spaces or parentheses. The remaining text starts at field 3, so index
            // 19 is field 22. Fewer fields give an empty stamp.
            String[] fields=line.substring(line.lastIndexOf(')')+2).split(" +"); return fields.length>19?fields[19]:"";
        } catch (Exception ignored) { return ""; }
    }
    // 1 = pid is running, 0 = not listed while this process is, -1 = unknown.
    static int processPresent(Context app,int pid) {
        try {
            ActivityManager manager=(ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes=manager==null?null:manager.getRunningAppProcesses();
            if (processes==null) return -1;
            boolean selfVisible=false;
            for (ActivityManager.RunningAppProcessInfo item:processes) {
                if (item.pid==pid) return 1;
                if (item.pid==android.os.Process.myPid()) selfVisible=true;
            }
            // Absence counts as 0 only when this process is listed, because a list missing even
            // itself cannot prove the other pid is gone.
            return selfVisible?0:-1;
        } catch (RuntimeException ignored) { return -1; }
    }
    static boolean sameProcess(Context app,int pid,String startStamp) {
        // Matches only a different pid that is currently listed and whose start time equals the
        // stamp taken earlier, so a reused pid with a new start time is rejected; an empty stamp
        // never matches.
        return pid>0 && pid!=android.os.Process.myPid() && startStamp!=null && !startStamp.isEmpty() &&
            processPresent(app,pid)==1 && startStamp.equals(startStamp(pid));
    }

    /**
     * Counts the outcomes of downloads calls: results 0, 1 and -1 respectively.
     */
    static long downloadIdleSamples,downloadBusySamples,downloadUnknownSamples;
    static int downloads(Context app) {
        int state=observeDownloads(app);
        if (state==0) downloadIdleSamples++;else if (state==1) downloadBusySamples++;else downloadUnknownSamples++;
        return state;
    }
    // 1 = an SDK download service of this app is running, 0 = none, -1 = unknown.
    private static int observeDownloads(Context app) {
        try {
            ActivityManager manager=(ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager==null) return -1;
            List<ActivityManager.RunningServiceInfo> services=manager.getRunningServices(Integer.MAX_VALUE);
            // An empty list is treated as unknown rather than idle.
            if (services==null||services.isEmpty()) return -1;
            for (ActivityManager.RunningServiceInfo info:services) {
                if (info==null||info.service==null) continue;
                // A service is kept when it shares this uid, this pid or this package name; all
                // others are skipped.
                if (info.uid!=android.os.Process.myUid()&&info.pid!=android.os.Process.myPid()&&
                    !app.getPackageName().equals(info.service.getPackageName())) continue;
                String className=info.service.getClassName();
                for (String service:AdSdkInventory.DOWNLOAD_SERVICES)
                    if (className.equals(service)) return 1;
            }
            return 0;
        } catch (RuntimeException ignored) { return -1; }
    }
    static String resourceReason(Sample sample,int roundCount) {
        // The TLS check runs first, so tls 120 with roundCount 20 reports TLS_HIGH; an unknown tls
        // of -1 never trips it.
        if (sample.tls>=110) return AndroidAdProcessProtocol.TLS_HIGH;
        if (roundCount>=15) return AndroidAdProcessProtocol.ROUND_LIMIT;
        return "";
    }
    static boolean adLibrary(String module) {
        // An exact name from the inventory matches first; otherwise any .so whose name begins with
        // one of the listed prefixes counts, and the prefix match is case-sensitive.
        for (String name:AdSdkInventory.NATIVE_LIBRARIES) if (module.equals(name)) return true;
        return module.endsWith(".so")&&(module.startsWith("libPgl")||module.startsWith("libtt")||
            module.startsWith("libgdt")||module.startsWith("libbd")||module.startsWith("libbaidu")||
            module.startsWith("libtapad")||module.startsWith("libTapAD"));
    }
    static int mapsScanLines=-1,mapsSoCount=-1;
    // Counts ad SDK native libraries mapped into this process; -1 when the maps cannot be read.
    static int auditMain(Context app) {
        Set<String> hits=new LinkedHashSet<>(),libraries=new LinkedHashSet<>();
        // Reset first so a failed read leaves both at -1.
        mapsScanLines=-1;mapsSoCount=-1;
        int lines=0;
        try (BufferedReader reader=new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line=reader.readLine())!=null;) {
                lines++;
                int slash=line.lastIndexOf('/'); if (slash<0) continue;
                // The file name follows the last '/'; mappings without a slash are skipped, and a
                // " (deleted)" suffix is removed so a replaced file still matches.
                String module=line.substring(slash+1).replace(" (deleted)", "");
                if (module.endsWith(".so")) libraries.add(module);
                // The sets deduplicate, so a library mapped in several segments counts once.
                if (adLibrary(module)) hits.add(module);
            }
        } catch (Exception ignored) { Log.w("AdProcess","ad-main-process-maps scanLines=-1 soCount=-1 hitCount=-1"); return -1; }
        mapsScanLines=lines;mapsSoCount=libraries.size();
        Log.i("AdProcess","ad-main-process-maps scanLines="+lines+" soCount="+libraries.size()+" hitCount="+(lines==0?-1:hits.size()));
        // Zero lines read means the maps could not be seen, so it reports -1 rather than 0 hits.
        return lines==0?-1:hits.size();
    }
    private static native int nativeTlsKeys();
    private AdProcessHealth(){}
}
