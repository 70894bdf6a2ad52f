/*
 * Keeps reward receipts on disk, one file per 32-hex context id under ad-reward-receipts-v1. Each
 * file holds a pipe-separated record line and a second line with that record's SHA-256 hex.
 * persist writes a record atomically and succeeds again for an identical record; scan returns
 * unexpired records while deleting old ones and renaming bad ones to .corrupt; ack deletes a
 * receipt once its two tokens match. All three are synchronized on the instance, and the public
 * counters tally corrupt, expired and failed files.
 */
package com.syvalio.supermarketmulti.ads;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static com.syvalio.supermarketmulti.ads.AndroidAdProcessProtocol.*;

public final class AdRewardReceiptJournal {
    /**
     * Seven days, 604,800,000 ms.
     */
    public static final long RETENTION_MS=7L*24L*60L*60L*1000L;
    /**
     * Flags need CLOSED, VERIFIED and TERMINAL and must not have REJECTED or FAILED; read also
     * rejects bits above 0x1ff.
     */
    private static final int REQUIRED=CLOSED|VERIFIED|TERMINAL,FORBIDDEN=REJECTED|FAILED;
    private final File directory;
    /**
     * Cumulative; nothing here resets them.
     */
    public long corrupt,expired,ioErrors;
    public AdRewardReceiptJournal(File filesDir){directory=new File(filesDir,"ad-reward-receipts-v1");}

    public static boolean validContext(String context){
        if(context==null||context.length()>512) return false;
        // The -1 limit keeps trailing empty fields, so a context ending in "|" has eight parts and
        // fails.
        String[] parts=context.split("\\|",-1);
        // Seven parts: 32, 64, 64, 64 and 32 lowercase hex characters, then 0, 1 or 2, then
        // exactly 3.
        return parts.length==7&&parts[0].matches("[a-f0-9]{32}")&&parts[1].matches("[a-f0-9]{64}")&&parts[2].matches("[a-f0-9]{64}")&&
            parts[3].matches("[a-f0-9]{64}")&&parts[4].matches("[a-f0-9]{32}")&&parts[5].matches("[012]")&&
            parts[6].equals("3");
    }

    public synchronized boolean persist(String context,long spaceId,long rewardedAtMs,int flags){
        return persist(context,spaceId,rewardedAtMs,flags,false,0L);
    }

    // Writes the receipt to a temp file, verifies it and renames it into place.
    public synchronized boolean persist(String context,long spaceId,long rewardedAtMs,int flags,boolean emergencyMatured,long emergencyDelayMs){
        // A nonzero delay is allowed only together with emergencyMatured.
        if(!validContext(context)||spaceId<=0L||rewardedAtMs<=0L||(flags&REQUIRED)!=REQUIRED||
            (flags&FORBIDDEN)!=0||emergencyDelayMs<0L||(!emergencyMatured&&emergencyDelayMs!=0L)) return false;
        File partial=null;
        try{
            if(!directory.isDirectory()&&!directory.mkdirs()) throw new IOException("receipt directory");
            // The record has 10 fields, or 12 when the emergency pair is appended; read accepts
            // exactly these two shapes.
            String core=context+"|"+spaceId+"|"+rewardedAtMs+"|"+flags+(emergencyMatured?"|true|"+emergencyDelayMs:"");
            File target=new File(directory,context.substring(0,32)+".receipt");
            // An existing receipt is never overwritten: an identical record counts as success, a
            // different one as failure, and an unreadable one throws into the error path.
            if(target.exists()) return read(target).equals(core);
            partial=File.createTempFile("pending-",".tmp",directory);
            byte[] payload=(core+"\n"+hash(core)).getBytes(StandardCharsets.UTF_8);
            // sync flushes the bytes to storage before the rename publishes them.
            try(FileOutputStream output=new FileOutputStream(partial)){output.write(payload);output.getFD().sync();}
            // Reading the file back checks its size, checksum and fields before it gets its final
            // name.
            if(!read(partial).equals(core)||!partial.renameTo(target)) throw new IOException("receipt commit");
            return true;
        }catch(Exception ignored){
            ioErrors++;
            return false;
        }finally{
            // After a successful rename the temp file no longer exists, so this removes only the
            // leftovers of a failed attempt.
            if(partial!=null&&partial.exists()) partial.delete();
        }
    }

    public synchronized String scan(long nowMs,long retentionMs){
        // Retention must be positive and at most 30 days (2,592,000,000 ms).
        if(retentionMs<=0L||retentionMs>2_592_000_000L) throw new IllegalArgumentException("retention");
        ArrayList<String> records=new ArrayList<>();
        // Only finished receipts match, so .tmp and .corrupt files are ignored.
        File[] files=directory.listFiles((file,name)->name.matches("[a-f0-9]{32}\\.receipt"));
        if(files==null){
            // A missing directory just means nothing was stored yet; a directory that exists but
            // cannot be listed counts as an I/O error.
            if(directory.exists()) ioErrors++;
            return "";
        }
        for(File file:files){
            try{
                String core=read(file);
                String[] values=core.split("\\|",-1);
                // Index 8 is rewardedAtMs.
                long stored=Long.parseLong(values[8]);
                if(!file.getName().equals(values[0]+".receipt")) throw new IOException("receipt identity");
                // Only past timestamps expire: with 7-day retention, stored 1,000 and now
                // 604,801,001 differ by 604,800,001, so the file is deleted; a timestamp in the
                // future is kept.
                if(nowMs>=stored&&nowMs-stored>retentionMs){
                    if(file.delete()) expired++;else ioErrors++;
                }else records.add(core);
            }catch(Exception ignored){
                // Renaming keeps the file but stops it from matching the filter on later scans.
                if(file.renameTo(new File(directory,file.getName()+".corrupt"))) corrupt++;
                else ioErrors++;
            }
        }
        Collections.sort(records);
        // Sorting makes the output independent of directory listing order; no records give an
        // empty string.
        return join(records.toArray(new String[0]),"\n");
    }

    public synchronized boolean ack(String id,String ownerToken,String rewardToken){
        if(id==null||!id.matches("[a-f0-9]{32}")) return false;
        File file=new File(directory,id+".receipt");
        // An absent receipt is reported as acknowledged, so repeating an ack succeeds.
        if(!file.exists()) return true;
        try{
            String[] values=read(file).split("\\|",-1);
            // The second and third context fields must equal the given tokens before the file is
            // deleted.
            return values[1].equals(ownerToken)&&values[2].equals(rewardToken)&&file.delete();
        }catch(Exception ignored){
            ioErrors++;
            return false;
        }
    }

    private static String read(File file)throws Exception{
        // The file must be 64 to 1,024 bytes; the hash line alone is 64.
        if(file.length()<64L||file.length()>1_024L) throw new IOException("receipt size");
        byte[] bytes=new byte[(int)file.length()];
        try(DataInputStream input=new DataInputStream(new FileInputStream(file))){input.readFully(bytes);}
        String[] lines=new String(bytes,StandardCharsets.UTF_8).split("\n",-1);
        // Exactly two lines are required, so a trailing newline after the hash is rejected.
        if(lines.length!=2||!hash(lines[0]).equals(lines[1])) throw new IOException("receipt checksum");
        String[] values=lines[0].split("\\|",-1);
        // The first seven values are rejoined and checked as a context, and values 7 and 8
        // (spaceId and rewardedAtMs) must be positive.
        if((values.length!=10&&values.length!=12)||!validContext(join(Arrays.copyOf(values,7),"|"))||
            Long.parseLong(values[7])<=0L||Long.parseLong(values[8])<=0L)
            throw new IOException("receipt fields");
        if(values.length==12&&(!values[10].equals("true")||Long.parseLong(values[11])<0L))
            throw new IOException("receipt late fields");
        int flags=Integer.parseInt(values[9]);
        if((flags&REQUIRED)!=REQUIRED||(flags&FORBIDDEN)!=0||(flags&~0x1ff)!=0) throw new IOException("receipt result");
        return lines[0];
    }
    private static String hash(String value)throws Exception{
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder=new StringBuilder(64);
        // Locale.ROOT keeps the hex as lowercase ASCII whatever the device locale.
        for(byte item:digest) builder.append(String.format(Locale.ROOT,"%02x",item&0xff));
        return builder.toString();
    }
    private static String join(String[] values,String separator){
        StringBuilder builder=new StringBuilder();
        for(String value:values){if(builder.length()!=0) builder.append(separator);builder.append(value);}
        return builder.toString();
    }
}
