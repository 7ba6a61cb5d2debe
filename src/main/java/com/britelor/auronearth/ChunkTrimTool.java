/*
 * Reports and rewrites region files for one world dimension folder, together with the same-named
 * files under entities/ and poi/, and restores them from a zip backup. The scan command inspects
 * chunks and lists deletion candidates without changing anything. The compact command rewrites
 * each region set with an empty selection, so every chunk is retained. Both share a transaction
 * that stages new files, writes and verifies a hashed zip backup outside the world, records a
 * journal, and then moves the staged files into place. The restore command replays such a backup
 * and clears the journal.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ChunkTrimTool {
    /**
     * Marker file in the world folder holding the backup path while staged files are being moved;
     * while it exists, scan and compact refuse to run until restore removes it.
     */
    private static final String JOURNAL = ".auronearth-trim-recovery";

    /**
     * Totals for one run; kept maps each reason a chunk or region was retained to its count, and
     * the byte fields feed the printed net-freed figure.
     */
    record Result(int inspected, int eligible, int removed, long original, long rewritten, long backup, Map<String,Integer> kept) {}
    /**
     * Any failure, including bad arguments, becomes a single refusal message and exit status 1.
     */
    public static void main(String[] args){try{run(args);}catch(Exception e){System.err.println("TRIM REFUSED: "+e.getMessage());System.exit(1);}}
    static void run(String[] args) throws Exception{
        // At least a command and a world folder are required before anything else is checked.
        if(args.length<2)throw new IllegalArgumentException("Usage: scan|compact <world-folder> [--minimum-age-hours=336] [--max-chunks=128] [--max-regions=2] [--backup=<outside-world-folder>] [--confirm]; restore <world-folder> <backup.zip> --confirm");
        // The apply command is rejected outright, before the world folder is even examined.
        if(args[0].equals("apply"))throw new IOException("Travel.1 does not authorize chunk deletion: claims, homes and third-party changes cannot yet be fully verified. Use compact to retain every chunk, or scan for review only.");
        Path world=Path.of(args[1]).toAbsolutePath().normalize();
        if(!Files.isDirectory(world.resolve("region")))throw new IOException("Select the actual dimension folder containing region/");
        // Refuses when any of the three data folders is itself a symbolic link; per-file links are
        // checked again later.
        for(String folder:List.of("region","entities","poi"))if(Files.isSymbolicLink(world.resolve(folder)))throw new IOException("Symlink region folders are refused");
        // The guard stays open for the whole command, restore included, and is closed on every
        // exit path.
        try(var guard=new TrimRegion.Guard(world)){
            // Restore takes exactly four arguments, with --confirm last, and skips all option
            // parsing.
            if(args[0].equals("restore")){if(args.length!=4||!args[3].equals("--confirm"))throw new IOException("Restore requires exact backup path and --confirm"); restore(world,Path.of(args[2])); System.out.println("RESTORED original region files; kept world settings and locks");return;}
            // Compact sets apply, so the confirm and backup requirements below also cover compact.
            boolean compact=args[0].equals("compact"),apply=args[0].equals("apply")||compact; if(!apply&&!args[0].equals("scan"))throw new IOException("Use scan, apply, compact or restore");
            // Each option must be --key=value with a non-empty key. For example, in
            // --max-chunks=64 the '=' is at index 12, so the key is "max-chunks". In "--=5" the
            // '=' is at index 2 and is rejected. A repeated key is caught because put returns the
            // earlier value.
            Map<String,String> options=new HashMap<>();boolean confirmed=false;for(int i=2;i<args.length;i++){if(args[i].equals("--confirm"))confirmed=true;else{int equals=args[i].indexOf('=');if(equals<3||!args[i].startsWith("--"))throw new IOException("Invalid option: "+args[i]);String key=args[i].substring(2,equals);if(!Set.of("minimum-age-hours","max-chunks","max-regions","backup","sleep-ms","after-region").contains(key)||options.put(key,args[i].substring(equals+1))!=null)throw new IOException("Unknown/duplicate option: "+key);}}
            // Missing options take their defaults; values outside the range, or values that are
            // not numbers, abort the run.
            long ageHours=numberOption(options,"minimum-age-hours",336,0,87600);int maxChunks=(int)numberOption(options,"max-chunks",128,1,4096);int maxRegions=(int)numberOption(options,"max-regions",2,1,64);long sleepMs=numberOption(options,"sleep-ms",50,0,5000);
            // The lexical startsWith check rejects backups placed inside the world. The cursor
            // must look like a region file name, or be empty to start from the first region.
            if(apply&&!confirmed)throw new IOException("Run scan first; apply requires --confirm");Path backup=options.containsKey("backup")?Path.of(options.get("backup")).toAbsolutePath().normalize():null;if(apply&&(backup==null||backup.startsWith(world)))throw new IOException("Apply requires --backup=<folder outside this world>; backups must be exported to reclaim their space");String afterRegion=options.getOrDefault("after-region","");if(!afterRegion.isEmpty()&&!afterRegion.matches("r\\.-?[0-9]+\\.-?[0-9]+\\.mca"))throw new IOException("Invalid after-region cursor");
            // The age cutoff is an epoch-millisecond instant, e.g. 336 hours gives now minus
            // 1,209,600,000 ms.
            Result result=compact?compact(world,backup,maxRegions,sleepMs,afterRegion):process(world,apply,backup,System.currentTimeMillis()-ageHours*3600000L,maxChunks,maxRegions,sleepMs,afterRegion);
            // Net bytes subtract the backup zips as well, so a compact run can report a negative
            // saving.
            System.out.println((compact?"COMPACT (all three file types counted; zero chunk deletions)":apply?"APPLY":"SCAN")+" inspected="+result.inspected+" eligible="+result.eligible+" removed="+result.removed+" bytes_before="+result.original+" bytes_after="+result.rewritten+" backup_bytes="+result.backup+" net_bytes_freed_including_backups="+(result.original-result.rewritten-result.backup)+" kept="+result.kept);if(!apply)System.out.println("Review only; metadata candidates are NOT deletion approvals. Travel.1 disables apply. Offline compact retains every chunk.");
        }
    }
    /**
     * A non-numeric value throws NumberFormatException from parseLong, and main reports it as a
     * refusal.
     */
    private static long numberOption(Map<String,String> options,String key,long fallback,long minimum,long maximum){long value=Long.parseLong(options.getOrDefault(key,""+fallback));if(value<minimum||value>maximum)throw new IllegalArgumentException(key+" must be "+minimum+".."+maximum);return value;}
    /**
     * Rewrites each region set in place without removing chunks, processing at most maxRegions
     * files named after the cursor.
     */
    static Result compact(Path world,Path backupRoot,int maxRegions,long sleepMs,String afterRegion)throws Exception{
        // Refuses to start while a journal from an interrupted transaction is present.
        if(Files.exists(world.resolve(JOURNAL)))throw new IOException("Interrupted transaction requires restore first");
        // Order and the cursor use string comparison, so r.10.0.mca sorts before r.2.0.mca.
        List<Path> regions;try(Stream<Path> stream=Files.list(world.resolve("region"))){regions=stream.filter(path->path.getFileName().toString().matches("r\\.-?[0-9]+\\.-?[0-9]+\\.mca")&&path.getFileName().toString().compareTo(afterRegion)>0).sorted().limit(maxRegions).toList();}
        long original=0,rewritten=0,backup=0;int inspected=0;Map<String,Integer> kept=new TreeMap<>();
        for(Path regionPath:regions){String fileName=regionPath.getFileName().toString();long originalFile=0,compactFile=0;boolean readable=true;
            // Sums current and estimated compact sizes over the three folders, then decodes every
            // present chunk. A single decoding failure marks the whole set unreadable.
            for(String folder:List.of("region","entities","poi")){Path path=world.resolve(folder).resolve(fileName);if(!Files.exists(path))continue;if(Files.isSymbolicLink(path))throw new IOException("Symlink compaction input refused");try(TrimRegion region=new TrimRegion(path)){originalFile+=region.bytes;compactFile+=region.estimated(new BitSet());for(int index=0;index<1024;index++)if(region.present(index)){inspected++;try{region.nbt(index);}catch(IOException|RuntimeException exception){readable=false;}}}}
            original+=originalFile;
            // A set is rewritten only if every chunk decoded and the estimate is smaller.
            // Otherwise it is counted once per region under its kept reason.
            if(!readable||compactFile>=originalFile){rewritten+=originalFile;kept.merge(readable?"already-compact":"unsupported-kept",1,Integer::sum);}else{backup+=transaction(world,fileName,new BitSet(),backupRoot);rewritten+=sizeAll(world,fileName);}System.out.println("COMPACT "+fileName+" retained every record; bytes_before="+originalFile+" bytes_after="+sizeAll(world,fileName));if(sleepMs>0)Thread.sleep(sleepMs);}
        return new Result(inspected,0,0,original,rewritten,backup,kept);
    }
    /**
     * Missing companion files simply contribute zero bytes.
     */
    private static long sizeAll(Path world,String fileName)throws IOException{long bytes=0;for(String folder:List.of("region","entities","poi")){Path path=world.resolve(folder).resolve(fileName);if(Files.exists(path))bytes+=Files.size(path);}return bytes;}
    /**
     * Walks regions after the cursor, collecting chunks that pass every check as candidates, until
     * either maxRegions regions or maxChunks candidates is reached.
     */
    static Result process(Path world,boolean apply,Path backupRoot,long cutoff,int maxChunks,int maxRegions,long sleepMs,String afterRegion)throws Exception{
        if(Files.exists(world.resolve(JOURNAL)))throw new IOException("Interrupted trim: use restore with backup listed in "+world.resolve(JOURNAL));
        int inspected=0,eligible=0,removed=0;long original=0,rewritten=0,backup=0;Map<String,Integer> kept=new TreeMap<>();List<Path> regions;try(Stream<Path> stream=Files.list(world.resolve("region"))){regions=stream.filter(path->path.getFileName().toString().matches("r\\.-?[0-9]+\\.-?[0-9]+\\.mca")).sorted().toList();}
        // lastRegion starts at the cursor, so it is echoed back unchanged if no region follows it.
        int visited=0;String lastRegion=afterRegion;
        // Candidate counting is global across regions, so a full chunk budget stops the walk
        // before the next region.
        for(Path regionPath:regions){if(regionPath.getFileName().toString().compareTo(afterRegion)<=0)continue;if(visited>=maxRegions||eligible>=maxChunks)break;visited++;lastRegion=regionPath.getFileName().toString();if(Files.isSymbolicLink(regionPath))throw new IOException("Symlink region refused");BitSet candidates=new BitSet(1024);long estimated,regionOriginal;
            // A chunk's expected position is regionX*32 plus index mod 32 and regionZ*32 plus
            // index div 32. For r.-1.2.mca, index 33 gives -31,65. Stored xPos/zPos are read from
            // a nested Level map if present, else from the root. A chunk is a candidate only if
            // coordinates match, TrimNbt.reason returns null and no companion data blocks it; any
            // exception keeps it as unreadable.
            try(TrimRegion region=new TrimRegion(regionPath)){regionOriginal=region.bytes;for(int index=0;index<1024&&eligible<maxChunks;index++)if(region.present(index)){inspected++;String reason;try{Map<String,Object> root=region.nbt(index);var level=root.containsKey("Level")?TrimNbt.map(root.get("Level")):root;String[] parts=regionPath.getFileName().toString().split("\\.");long chunkX=Integer.parseInt(parts[1])*32L+index%32,chunkZ=Integer.parseInt(parts[2])*32L+index/32;reason=!(level.get("xPos") instanceof Integer x&&x==chunkX&&level.get("zPos") instanceof Integer z&&z==chunkZ)?"coordinate-mismatch":TrimNbt.reason(root,cutoff);if(reason==null)reason=companionReason(world,regionPath.getFileName().toString(),index);}catch(IOException|RuntimeException exception){reason="unreadable-or-unsupported";}if(reason==null){String[] parts=regionPath.getFileName().toString().split("\\.");System.out.println("candidate chunk="+(Integer.parseInt(parts[1])*32L+index%32)+","+(Integer.parseInt(parts[2])*32L+index/32));candidates.set(index);eligible++;}else kept.merge(reason,1,Integer::sum);}
            // The estimate is taken while the file is still open, using only the selected
            // candidates.
            estimated=region.estimated(candidates);}
            // Regions without candidates count their current size as rewritten. Only the apply
            // path calls the transaction.
            original+=regionOriginal;rewritten+=candidates.isEmpty()?regionOriginal:estimated;System.out.println(regionPath.getFileName()+" eligible="+candidates.cardinality()+" potential_terrain_bytes="+(regionOriginal-estimated));if(apply&&!candidates.isEmpty()){backup+=transaction(world,regionPath.getFileName().toString(),candidates,backupRoot);removed+=candidates.cardinality();}if(sleepMs>0)Thread.sleep(sleepMs);}
        // The inner loop stops mid-region once maxChunks is hit, so a later cursor would skip that
        // region's unvisited chunks.
        System.out.println("Last inspected region="+lastRegion+". Use --after-region="+lastRegion+" for a later region batch; finish this batch first if max-chunks was reached.");return new Result(inspected,eligible,removed,original,rewritten,backup,kept);
    }
    /**
     * Returns the folder name as the kept reason when the entities or poi file holds non-empty
     * data for the same index. The flag tells TrimNbt which folder is being checked. It returns
     * null when no companion blocks removal.
     */
    private static String companionReason(Path world,String fileName,int index)throws IOException{for(String folder:List.of("entities","poi")){Path path=world.resolve(folder).resolve(fileName);if(!Files.exists(path))continue;if(Files.isSymbolicLink(path))return"symlink-companion";try(TrimRegion region=new TrimRegion(path)){if(region.present(index)&&!TrimNbt.companionEmpty(region.nbt(index),folder.equals("entities")))return folder;}}return null;}
    /**
     * Rechecks the backup location against real paths, after creating it, so links cannot place it
     * inside the world. The time and UUID suffix keeps zip names unique.
     */
    private static long transaction(Path world,String fileName,BitSet selected,Path backupRoot)throws Exception{Files.createDirectories(backupRoot);if(backupRoot.toRealPath().startsWith(world.toRealPath()))throw new IOException("Backups must be outside the world");Path backup=backupRoot.resolve(fileName+"-"+Instant.now().toEpochMilli()+"-"+UUID.randomUUID()+".zip");
        // Complete a separate staged replacement before changing the live files,
        // so a full disk cannot interrupt the region/entity/POI set mid-replace.
        long oldBytes=0;for(String folder:List.of("region","entities","poi")){Path real=world.resolve(folder).resolve(fileName);if(Files.exists(real))oldBytes=Math.addExact(oldBytes,Files.size(real));}if(Files.getFileStore(world).getUsableSpace()<oldBytes*2+1_048_576|| Files.getFileStore(backupRoot).getUsableSpace()<oldBytes+1_048_576)throw new IOException("Insufficient space for staging plus recovery backup; no files removed");
        // committed marks the window in which staged files must not be deleted, because the
        // journal already points at the backup.
        List<String> entries=new ArrayList<>();Map<String,Path> stages=new LinkedHashMap<>();boolean committed=false;try{
        // A leftover stage file aborts the run instead of being overwritten. Each live file is
        // staged with the selected chunks applied.
        for(String folder:List.of("region","entities","poi")){Path real=world.resolve(folder).resolve(fileName);if(!Files.exists(real))continue;entries.add(folder+"/"+fileName);Path stage=real.resolveSibling(fileName+".trim-stage");if(Files.exists(stage))throw new IOException("Existing stage file kept: "+stage);stages.put(folder+"/"+fileName,stage);try(TrimRegion region=new TrimRegion(real)){region.stage(stage,selected);}}
        // The manifest records the SHA-256 of each original and its staged replacement, and the
        // backup is re-read and verified before the journal is written. If a move fails, the
        // journal remains. The finally block deletes stages only when no move was started, or
        // after every move has finished.
        Properties manifest=new Properties();manifest.setProperty("format","auronearth-trim-backup-v1");manifest.setProperty("world",world.toString());try(ZipOutputStream output=new ZipOutputStream(Files.newOutputStream(backup,StandardOpenOption.CREATE_NEW))){for(String entry:entries){Path source=world.resolve(entry);manifest.setProperty(entry,sha(source));manifest.setProperty("after/"+entry,sha(stages.get(entry)));output.putNextEntry(new ZipEntry(entry));Files.copy(source,output);output.closeEntry();}output.putNextEntry(new ZipEntry("manifest.properties"));manifest.store(output,"Original files; restore only with Paper stopped");output.closeEntry();}force(backup);verify(world,backup);Path journal=world.resolve(JOURNAL);Files.writeString(journal,backup.toAbsolutePath().toString(),StandardOpenOption.CREATE_NEW);force(journal);committed=true;for(var entry:stages.entrySet())Files.move(entry.getValue(),world.resolve(entry.getKey()),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);Files.delete(journal);committed=false;return Files.size(backup);}finally{if(!committed)for(Path stage:stages.values())Files.deleteIfExists(stage);}
    }
    /**
     * Opens for writing only to flush content and metadata to the device.
     */
    private static void force(Path path)throws IOException{try(FileChannel channel=FileChannel.open(path,StandardOpenOption.WRITE)){channel.force(true);}}
    static String sha(Path path)throws Exception{try(InputStream stream=Files.newInputStream(path)){return hash(stream);}}
    /**
     * Streams in 64 KiB blocks and returns lowercase hex, which matches the pattern verify
     * expects.
     */
    private static String hash(InputStream stream)throws Exception{MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[65536];for(int read;(read=stream.read(buffer))>=0;)digest.update(buffer,0,read);return HexFormat.of().formatHex(digest.digest());}
    /**
     * Accepts only a manifest for this exact world path with 4 to 8 keys: format and world plus a
     * hash and after-hash per file, so 1 to 3 files. Entry names must be a data folder plus a
     * region file name, which keeps restore targets inside the world. Each stored file must hash
     * to its recorded value.
     */
    private static Properties verify(Path world,Path backupPath)throws Exception{try(ZipFile backup=new ZipFile(backupPath.toFile())){Properties manifest=new Properties();var entry=backup.getEntry("manifest.properties");if(entry==null||entry.getSize()>16_384)throw new IOException("Invalid backup manifest");try(InputStream input=backup.getInputStream(entry)){manifest.load(input);}if(!"auronearth-trim-backup-v1".equals(manifest.getProperty("format"))||!world.toString().equals(manifest.getProperty("world")))throw new IOException("Backup belongs to a different world folder");if(manifest.size()<4||manifest.size()>8)throw new IOException("Unexpected backup file count");for(String name:manifest.stringPropertyNames()){if(name.startsWith("after/")){if(!manifest.containsKey(name.substring(6)))throw new IOException("Unexpected after-hash");continue;}if(Set.of("world","format").contains(name))continue;if(!name.matches("(region|entities|poi)/r\\.-?[0-9]+\\.-?[0-9]+\\.mca"))throw new IOException("Unsafe backup entry");var file=backup.getEntry(name);if(file==null)throw new IOException("Incomplete backup");try(InputStream input=backup.getInputStream(file)){if(!hash(input).equals(manifest.getProperty(name)))throw new IOException("Backup checksum mismatch");}if(!manifest.getProperty("after/"+name,"").matches("[a-f0-9]{64}"))throw new IOException("Missing after-hash");}return manifest;}}
    /**
     * A live file may match either the original or the staged hash, so restore also works after a
     * transaction stopped between moves. Any other content means later changes, and restore
     * refuses.
     */
    static void restore(Path world,Path backupPath)throws Exception{Properties manifest=verify(world,backupPath);Map<Path,Path> stages=new LinkedHashMap<>();try(ZipFile backup=new ZipFile(backupPath.toFile())){for(String entry:manifest.stringPropertyNames())if(!entry.startsWith("after/")&&!Set.of("world","format").contains(entry)){String actual=sha(world.resolve(entry));if(!actual.equals(manifest.getProperty(entry))&&!actual.equals(manifest.getProperty("after/"+entry)))throw new IOException("World changed after trimming; refusing to overwrite "+entry);}
        // A leftover restore stage is reused only if it already hashes to the original, which lets
        // an interrupted restore resume. Each stage is flushed before any move.
        for(String entry:manifest.stringPropertyNames())if(!entry.startsWith("after/")&&!Set.of("world","format").contains(entry)){Path target=world.resolve(entry),stage=target.resolveSibling(target.getFileName()+".trim-restore");if(Files.isSymbolicLink(target)||Files.isSymbolicLink(target.getParent()))throw new IOException("Symlink restore target refused");if(Files.exists(stage)){if(Files.isSymbolicLink(stage)||!sha(stage).equals(manifest.getProperty(entry)))throw new IOException("Unrecognized restore stage kept: "+stage);}else try(InputStream input=backup.getInputStream(backup.getEntry(entry));OutputStream output=Files.newOutputStream(stage,StandardOpenOption.CREATE_NEW)){input.transferTo(output);}force(stage);stages.put(target,stage);}
        // Moves every file back, then clears the journal and any leftover trim stage files for the
        // restored names.
        for(var entry:stages.entrySet())Files.move(entry.getValue(),entry.getKey(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);Files.deleteIfExists(world.resolve(JOURNAL));for(Path target:stages.keySet())Files.deleteIfExists(target.resolveSibling(target.getFileName()+".trim-stage"));}}
}
