/*
 * Finds dictionary words that match a sequence of phone-keypad digits and passes them to a
 * MenuScreen list. loadDictionary opens a .dic data file and its index file. It parses the index
 * header into the block layout fields, a per-byte key-class table and an optional table for bytes
 * 0x80 to 0xBF. The run loop works on its own thread: it clears the list and calls scanBlocks,
 * which uses the leading digits to find start positions in the index. scanBlocks then walks
 * dictionary entries through scanEntries, first for words as long as the query and then for longer
 * ones. UI-thread calls such as addDigit and selectDictionary set redrawPending or
 * cancelRequested, which the scan loops check so they can stop early, and notifyAll wakes the
 * waiting run loop.
 */
import com.siemens.mp.io.File;

public class DictionaryController extends Thread {
    /**
     * Cleared only by shutdown; the run loop then exits after its current pass.
     */
    private boolean running = true;
    /**
     * Set true only at the end of a load that parsed the whole header, so a failed or unsupported
     * index makes run skip scanning.
     */
    private boolean ready = false;

    private String title = "";
    private File dictFile = null;
    private File indexFile = null;
    private int dictHandle;
    private int indexHandle;
    private int dictLength;
    /**
     * Written by signalRedraw from the UI thread; the scan loops stop when they see it, and run
     * starts a new pass instead of waiting.
     */
    public boolean redrawPending;
    /**
     * Also stops a scan, but if no signalRedraw follows, the run loop then repaints and waits.
     */
    public boolean cancelRequested;

    /**
     * Key class for each byte value of a word: 0 for bytes that do not count as letters, otherwise
     * a class k that is compared as the 3-bit digit k-2.
     */
    private byte[] charClasses = new byte[256];
    /**
     * Sixty-four little-endian 16-bit chars for bytes 0x80 to 0xBF, used by decodeChars only when
     * the index has this table.
     */
    private byte[] extraTable = new byte[128];
    /**
     * Shared scratch space for the index header, index values and dictionary entries; its monitor
     * also keeps selectDictionary from reloading during a scan.
     */
    private byte[] buffer = new byte[256];

    /**
     * Each slot holds a key code minus 50, so key 2 is 0 and key 9 is 7; ten 3-bit digits fit into
     * 30 bits of an int code.
     */
    public int[] queryDigits = new int[10];
    public int digitCount = 0;

    private int formatVersion;
    private int indexSize;
    private int displayMode;
    private int blockPointerSize;
    private int entrySize;
    private int blockCount;
    /**
     * After loading, this is subtracted when scanBlocks seeks the start list at dataOffset plus
     * blockIndex times entrySize.
     */
    private int offsetBias;
    private int stackSize;
    private int flagMask;
    private int dataOffset;
    private int indexOffset;
    private int extraTableOffset;
    /**
     * Index-file offset of the pointer table for each prefix length: entry d-1 serves lookups of
     * the first d digits.
     */
    private int[] blockBoundaries;
    private int[] blockStack;

    private MenuScreen view;
    private int bufferPos;
    /**
     * Used by decodeChars for bytes below 32; the first sixteen values pass through unchanged.
     */
    private static final int[] controlCharMap = new int[]{
        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,
        0x39B,0x45D,0xE6,0x3B5,0x131,0x4F,0xF0,0x398,0x3B6,0x3B7,0x53,
        0,0,0,0,0
    };
    
    /**
     * Loading before start() lets the first run pass scan the opened dictionary.
     */
    public DictionaryController(MenuScreen view){
        this.view = view;
        loadDictionary();
        start();
    }
    
    /**
     * Shares this object's monitor with readDict, signalRedraw, awaitWork and shutdown. Any
     * exception, including an unsupported version, is swallowed and ready stays false.
     */
    public synchronized void loadDictionary() {
        digitCount = 0;
        ready = false;
        try {
            if (dictFile!=null){
                dictFile.close(dictHandle);
                dictFile = null;
            }
            if (indexFile!=null){
                indexFile.close(indexHandle);
                indexFile = null;
            }
            String path = Slovarik.dictionaryNames[Slovarik.dictionaryIndex];
            dictFile = new File();
            dictHandle = dictFile.open(path+".dic");
            dictLength = dictFile.length(dictHandle);
            path += ".idx";
            // Without a .idx file the last letter is swapped according to the layout, giving .ids
            // for layout 0 and .idt otherwise.
            if (File.exists(path)<0)
                path = path.substring(0,path.length()-1)+(Slovarik.layout==0?"s":"t");
            indexFile = new File();
            indexHandle = indexFile.open(path);
            // The first 256 bytes hold the header; readLittleEndian then consumes its fields in
            // order from bufferPos.
            indexFile.read(indexHandle,buffer,bufferPos=0,256);
            formatVersion = readLittleEndian(2);
            if (formatVersion>2)
                throw new Exception();
            indexSize = readLittleEndian(4);
            displayMode = readLittleEndian(1);
            blockPointerSize = readLittleEndian(1);
            blockCount = readLittleEndian(1);
            entrySize = readLittleEndian(1);
            // Top bit of an entrySize-byte entry: entrySize 3 gives 0x80 shifted left by 16, which
            // is 0x800000.
            flagMask = 0x80<<((entrySize-1)<<3);
            offsetBias = readLittleEndian(1);
            stackSize = readLittleEndian(1)<<2;
            blockStack = new int[stackSize];
            extraTableOffset = readLittleEndian(4);
            // The one-byte header value is a dictionary-file position; its four bytes are folded
            // into the real bias by shifting left by 2 and adding each byte, so bytes 1,0,0,0 give
            // 64.
            readDict(offsetBias,buffer,0,4);
            offsetBias = 0;

            for (int i = 0; i < 4; i++) {
                offsetBias = (offsetBias << 2) + buffer[i];
            }
            // The fields before it take 16 bytes, so the title starts at header byte 16 and ends
            // at a zero byte inside a fixed 16-byte slot.
            int count = bufferPos; while (buffer[count] != 0) count++;
            title = "\ue405 " + new String(buffer,bufferPos,count - bufferPos);
            bufferPos += 16;
            view.reset(title,displayMode);
            view.repaintHeader();
            view.serviceRepaints();
            // These sit at header bytes 32 and 36 and are followed by one 4-byte boundary per
            // block level.
            dataOffset = readLittleEndian(4);
            indexOffset = readLittleEndian(4);
            blockBoundaries = new int[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blockBoundaries[i] = readLittleEndian(4);
            }
            indexFile.seek(indexHandle,indexOffset);
            indexFile.read(indexHandle,charClasses,0,256);

            // Older formats ignore the stored offset, so decodeChars falls back to adding 64 for
            // bytes 0x80 to 0xBF.
            if (formatVersion<2) extraTableOffset = 0;
            if (extraTableOffset!=0){
                indexFile.seek(indexHandle,extraTableOffset);
                indexFile.read(indexHandle,extraTable,0,128);
            }
            ready = true;
            signalRedraw();
        } catch (Exception ex) {
        }
    }
   
    /**
     * Example: bytes 0x34, 0x12 with size 2 give 0x1234 and advance bufferPos by 2.
     */
    private int readLittleEndian(int size) {
        int ret = 0;
        int j = 0;
        for (int i = bufferPos; i < bufferPos + size; i++) {
            // without masking, the sign bit might be extended to all higher
            // bits,
            // invalidating the effect of any lower bytes
            ret += ((buffer[i] & 0xff) << j);
            j += 8;
        }
        bufferPos += size;
        return ret;
    }

    /**
     * Reads from the index file's current position into the start of buffer, so callers must seek
     * first.
     */
    private int readValue(int size) {
        indexFile.read(indexHandle, buffer, bufferPos = 0, size);
        return readLittleEndian(size);
    }

    public void run(){
    	new Thread(view).start();
    	while (running) {
            view.reset(title, displayMode);
            view.showIcon = true;
            redrawPending = false;
            cancelRequested = false;
            view.repaintRequested = false;
            try {
                // Held by selectDictionary, so no reload swaps the files and buffer under a scan.
                synchronized (buffer) {
                    if (ready) {
                        scanBlocks();
                    }
                }
            } catch (Exception ex){
                view.addEntry("(Exception)", ex.getMessage(),0);
            }
            view.showIcon = false;
            // A request that arrived during the scan skips the wait and starts the next pass at
            // once.
            if (!redrawPending) {
                view.repaint();
                awaitWork();
            }
        }
    }
    private synchronized void awaitWork(){
        try{
            // Woken by notifyAll in signalRedraw or shutdown. A request made since the run loop
            // checked redrawPending is not waited for.
            if (!redrawPending) wait();
        }catch (InterruptedException ex){

        }
    }
    
    /**
     * Runs up to two scanEntries passes over each start position: the first lists words whose
     * letter count fits the query length, the second lists longer words that begin with the query.
     */
    private void scanBlocks() {
        // Only the first blockCount digits can be looked up in the index; scanEntries matches the
        // rest.
        int blockDepth = digitCount > blockCount ? blockCount : digitCount;
        boolean exactMatch = blockDepth == digitCount;
        int queryBlockNum=0;
        int blockNum=0;
        int blockCtr, ptr;
        // Digits become base-8 codes: digits 2 then 5 give 2*8+5 = 21.
        for (blockCtr = 0; blockCtr < blockDepth; blockCtr++) {
            queryBlockNum = (queryBlockNum << 3) + queryDigits[blockCtr];
        }
        for (blockCtr = 0; blockCtr < digitCount; blockCtr++) {
            blockNum = (blockNum << 3) + queryDigits[blockCtr];
        }
        if (blockDepth>0) {
            indexFile.seek(indexHandle,
                   blockBoundaries[blockDepth-1]+
                   queryBlockNum*blockPointerSize);
            int blockIndex = readValue(blockPointerSize);
            // A zero pointer means no word has this prefix, so the list stays empty.
            if (blockIndex==0) return;
            indexFile.seek(indexHandle,
                   dataOffset+
                   blockIndex*entrySize-
                   offsetBias);
            blockCtr = 0;int entry=0;
            // Entries are read until one has the flag bit set; that last entry is stored too, with
            // the flag cleared.
            while ((entry & flagMask)==0) {
                entry = readValue(entrySize);
                blockStack[blockCtr] = entry & ~flagMask;
                blockCtr++;
            }
        }else{
            // With no digits the whole dictionary is walked from position 0.
            blockCtr = 1;
            blockStack[0] = 0;
        }
        if (redrawPending || cancelRequested) return;
        for (ptr = 0; ptr < blockCtr; ptr++) {
            int stopOffset = 
            scanEntries(
                  blockStack[ptr],
                  blockDepth,
                  queryBlockNum,
                  digitCount,
                  blockNum,
                  true);
            // When every digit was looked up, the first pass's stop position becomes the start of
            // the second pass, so words already passed are not read again.
            if(exactMatch) blockStack[ptr] = stopOffset;
            if (redrawPending || cancelRequested)
                break;
        }
        for (ptr=0;ptr<blockCtr;ptr++) {
            if (!(redrawPending || cancelRequested)){
            scanEntries(
                    blockStack[ptr],
                    blockDepth,
                    queryBlockNum,
                    digitCount,
                    blockNum,
                    false);
            } else break;
        }
    }
    /**
     * Walks consecutive entries from ptr and returns the start of the last entry examined. With
     * exactMatch it keeps words with no more letters than digits whose code equals blockNum;
     * otherwise it keeps longer words that start with the query.
     */
    private int scanEntries(
        int ptr,
        int blockDepth,
        int queryBlockNum,
        int digitCount, 
        int blockNum,
        boolean exactMatch
    ){
        // With no index prefix the exact pass is skipped, and ptr (0 here) becomes the start of
        // the prefix pass.
        if (blockDepth == 0 && exactMatch) {
            return ptr;
        }
        int longestMatchLen = 0;
        int wordLen;
        int offset = ptr;
        int entryLength;
        while (ptr < dictLength) {
            readDict(ptr, buffer, 0, 4);
            // Entry header: a 16-bit little-endian total length that includes these four bytes,
            // then the word length and the meaning length.
            entryLength = (buffer[0] < 0 ? buffer[0] + 256 : buffer[0])
                    + (buffer[1] << 8);
            wordLen = buffer[2];
            int meaningLen = buffer[3];
            offset = ptr;
            ptr += entryLength;
            
            // A word with fewer bytes than blockDepth cannot hold the looked-up prefix, so it ends
            // the walk.
            if (redrawPending || cancelRequested || wordLen < blockDepth) {
                break;
            }
            // For words under 21 bytes this reads 21 + meaningLen bytes, leaving 21 - wordLen
            // preview bytes after the word and meaning: wordLen 5 and meaningLen 2 read 23 bytes
            // and leave 16. The read never goes past the entry's body.
            int readLen = wordLen < 21 ? 21 + meaningLen : wordLen
                    + meaningLen;
            if (readLen > entryLength - 4)
                readLen = entryLength - 4;
            readDict(offset + 4, buffer, 0, readLen);
            int matchLen = 0;
            int matched = 0;
            int blockMatchLen = 0;
            int blockCode = 0;
            int queryCode = 0;
            // Only letter bytes count: blockCode packs the first blockDepth classes and queryCode
            // the first digitCount, both as base-8 digits like queryBlockNum.
            for (int i = 0; i < wordLen; i++) {
                int b = buffer[i];
                if (b < 0)
                    b += 256;
                byte keyClass = charClasses[b];
                if (keyClass != 0) {
                    matchLen++;
                    if (blockMatchLen < blockDepth) {
                        blockMatchLen++;
                        blockCode = (blockCode << 3) + (keyClass - 2);
                    }
                    if (matched < digitCount) {
                        matched++;
                        queryCode = (queryCode << 3) + (keyClass - 2);
                    }
                }
            }
            // The walk ends once the prefix code differs, or when a word with exactly blockDepth
            // letters follows a longer one.
            if (!(blockMatchLen >= blockDepth
                    && blockCode == queryBlockNum 
                    && !(matchLen==blockDepth && 
                          longestMatchLen > matchLen))) {
                break;
            }else longestMatchLen = matchLen;
            // In the prefix pass, every word that passed the prefix check is listed when all
            // digits were looked up; otherwise only longer words with a matching code are listed.
            // In the exact pass, short words must match, and a longer word ends the walk when all
            // digits were looked up and is skipped otherwise.
            if (!exactMatch) {
                if (blockDepth == digitCount) {
                    if (queryCode != blockNum)
                        break;
                } else if (queryCode != blockNum || matched == matchLen) {
                    continue;
                }
            } else if (matched == matchLen) {
                if (queryCode!=blockNum)
                    continue;
            } else if (blockDepth == digitCount) {
                break;
            } else {
                continue;
            }

            String key = decodeString(buffer,0,wordLen);
            // Words of 19 bytes or more get no preview text.
            String val = wordLen<19?
                  decodeString(buffer, wordLen + meaningLen,
                          readLen - wordLen - meaningLen):
                  "";
            // addEntry returns false once the list holds 100 entries, which ends this walk.
            if (!view.addEntry(key,val,offset)) {
                break;
            }
        }
        return offset;
    }

    /**
     * Seek and read form one synchronized step, so no other synchronized caller can move the file
     * position between them.
     */
    protected synchronized int readDict(int position, byte[] userBuf,
            int offset, int length) {
        dictFile.seek(dictHandle, position);
        return dictFile.read(dictHandle, userBuf, offset, length);
    }
    
    private String decodeString(byte[] entryBuf,int offset, int len) {
        return new String(decodeChars(entryBuf,offset,len));
    }

    /**
     * Maps each byte to one char: 0xC0 to 0xFF add 848 and land on U+0410 to U+044F as in
     * windows-1251, while 32 to 127 stay unchanged.
     */
    protected char[] decodeChars(byte[] entryBuf,int offset, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            int c = entryBuf[offset + i];
            if (c < 0) {
                c += 256;
                if (c >= 0xC0){//0x410
                     c += 848;  
                }else{
                    if (extraTableOffset==0) c += 64;
                    else {
                        // Byte c uses table slots 2(c-128) and 2(c-128)+1: 0x81 reads slots 2 and
                        // 3.
                        c = ((extraTable[(c<<1)-256] & 0xFF) + 
                                (extraTable[(c<<1)-255] << 8));
                    }
                }
            }else if (c < 32) c = controlCharMap[c];
            chars[i] = (char) (c);
        }
        return chars;
    }

    /**
     * Key codes 50 to 57 are stored as 0 to 7; digits past the tenth are ignored without a redraw.
     */
    public void addDigit(int digit) {
        if (digitCount < 10) {
            queryDigits[digitCount++] = digit - 50;
            signalRedraw();
        }
    }

    /**
     * cancelRequested makes the running scan return, after which run releases buffer and the
     * reload can proceed; signalRedraw then starts a pass on the new dictionary.
     */
    public void selectDictionary(int newIndex) {
        digitCount = 0;
        cancelRequested = true;
        synchronized (buffer) { // wait for task exit
            Slovarik.dictionaryIndex = (byte) newIndex;
            loadDictionary();
        }
        signalRedraw();
    }

    /**
     * notifyAll wakes run if it waits in awaitWork; redrawPending also aborts a scan in progress.
     */
    public synchronized void signalRedraw() {
        view.showIcon = true;
        view.repaintHeader();
        redrawPending = true;
        notifyAll();
    }

    /**
     * Ends both the controller and view loops; errors while closing, including files that were
     * never opened, are ignored.
     */
    public synchronized void shutdown() {
        running = false;
        view.running = false;
        notifyAll();
        Thread.yield();
        try {
            dictFile.close(dictHandle);
            indexFile.close(indexHandle);
        } catch (Exception ex) {
        }
    }
}
