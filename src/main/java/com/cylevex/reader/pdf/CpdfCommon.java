package com.cylevex.reader.pdf;

/**
 * Wraps one PDFDoc. doc is null until a load succeeds and again after close(), and every public
 * query throws NullPointerException in that state.
 */
public class CpdfCommon {
    protected PDFDoc doc;

    // constructor

    //----- general utility functions

    /**
     * The constructor.
     * @param configFileName configure file name
     */
    public CpdfCommon(String configFileName)
    {
        // read xpdfrc來 初始化 .globalParams 和一些字型對應信息
        GlobalParams.init(configFileName);
        // Both calls set up static state, shared by every instance, before any document is loaded.
        BuiltinFontTables.init();
    }

    // change any config parameter
    void pdfSetConfig(String command){
        // The command is parsed as a single config line and changes the shared GlobalParams, so it
        // affects every instance, not just this one.
        GlobalParams.obj.parseLine(command, "(none)", 1);
    }

    //----- loading a PDF file

    /**
     * Load a PDF file from <code>pdfFileName</code>.
     * @param pdfFileName 檔案名稱（路徑）
     * @exception OpenFileException 开启档案失败
     * @exception DamagedException 不可修复损坏档案
     * @exception EncryptedException 已加密档案
     * @exception BadCatalogException 好的目录表和PDF文件不包含任何页面
     */    
     public void loadFile(String pdfFileName) throws 
     OpenFileException, DamagedException, EncryptedException, BadCatalogException
     {
         loadFileWithPassword(pdfFileName, null);
     }

    /**
     * Load a PDF file from <code>pdfFileName</code>.
     * @param pdfFileName 檔案名稱（路徑）
     * @param password password
     * @exception OpenFileException 开启档案失败
     * @exception DamagedException 不可修复损坏档案
     * @exception EncryptedException 已加密档案
     * @exception BadCatalogException 好的目录表和PDF文件不包含任何页面
     */    
     public void loadFileWithPassword(String pdfFileName,String password) throws 
     OpenFileException, DamagedException, EncryptedException, BadCatalogException
     {
         // Clearing doc first means a failed load leaves doc null, so later queries throw
         // NullPointerException instead of answering from the previous file.
         close();
         // The same password is offered as both the owner and the user password.
         doc = new PDFDoc(pdfFileName, password, password, null);
     }

    /**
     * Load a PDF file from <code>buffer</code>.
     * 
     * @param buffer 輸入資料
     * @param offset buffer 的起始位置
     * @param length  資料長度
     * @exception OpenFileException 开启档案失败
     * @exception DamagedException 不可修复损坏档案
     * @exception EncryptedException 已加密档案
     * @exception BadCatalogException 好的目录表和PDF文件不包含任何页面
     */    
     public void loadMem(byte[] buffer, int offset, int length) throws 
     OpenFileException, DamagedException, EncryptedException, BadCatalogException
     {
         loadMemWithPassword(buffer, offset, length, null);
     }

    /**
     * Load a PDF file from <code>buffer</code>.
     * 
     * @param buffer 輸入資料
     * @param offset buffer 的起始位置
     * @param length  資料長度
     * @param password password
     * @exception OpenFileException 开启档案失败
     * @exception DamagedException 不可修复损坏档案
     * @exception EncryptedException 已加密档案
     * @exception BadCatalogException 好的目录表和PDF文件不包含任何页面
     */    
     public void loadMemWithPassword(byte[] buffer, int offset, int length, String password) throws 
     OpenFileException, DamagedException, EncryptedException, BadCatalogException
     {
         // Clearing doc first means a failed load leaves doc null rather than keeping the previous
         // document.
         close();
         // The document is read from buffer[offset .. offset+length).
         MemStream stream =  new MemStream(buffer, offset, length, null);
         doc = new PDFDoc(stream, password, password, null); 
     }
     
     /**
      * PDF文档結束
      */
     public void close() {
         // Calling close twice, or before any load, does nothing.
         if (doc != null) {
           doc.close();
           doc = null;
         }
     }

    //----- page list /

     /**
      * 取得PDF文件的页数
      * @return 文件的页数
      * @throws NullPointerException 
      */
     public int getNumPages() {
       if (doc == null) throw new NullPointerException();
       return doc.getNumPages();
     }
     

    //----- page size parameters

     PDFRectangle getPageBox(int page,String box)
     {
      // The box name is matched ignoring case. Any other name gives null, which the callers turn
      // into 0. page is not checked here, so callers must validate it against 1..getNumPages()
      // first.
      return 
      box.equalsIgnoreCase("media") ? doc.getCatalog().getPage(page).getMediaBox() :
      box.equalsIgnoreCase("crop")  ? doc.getCatalog().getPage(page).getCropBox() :
      box.equalsIgnoreCase("bleed") ? doc.getCatalog().getPage(page).getBleedBox() :
      box.equalsIgnoreCase("trim")  ? doc.getCatalog().getPage(page).getTrimBox() :
      box.equalsIgnoreCase("art")   ? doc.getCatalog().getPage(page).getArtBox() : null;
     }

     /** 取得第幾頁指定 box 的 第一個 x 座標位置
      * box 可以是  "media","crop","bleed","trim","art" ( 忽略大小寫 )
      * @param page page number, 1 is first page
      * @param box a string of page box, media|crop|bleed|trim|art
      * @return 指定 box 的 第一個 x 座標位置
      * @throws NullPointerException 
      * @throws BadPageNumException 
      */
     public int getPageBoxXMin(int page,String box) throws BadPageNumException
     {
       if (doc == null) throw new NullPointerException();
       // Pages are 1-based. Page 0, or a page beyond the page count, throws BadPageNumException
       // before the catalog is read.
       if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
       PDFRectangle b = getPageBox(page,box);
       // An unrecognised box name returns 0, not an error.
       return b==null ? 0 : b.x1;
     }
     /** 取得第幾頁指定 box 的 第一個 y 座標位置
      * box 可以是  "media","crop","bleed","trim","art" ( 忽略大小寫 )
      * @param page page number, 1 is first page
      * @param box a string of page box, media|crop|bleed|trim|art
      * @return 指定 box 的 第一個 y 座標位置
      * @throws NullPointerException 
      * @throws BadPageNumException 
      */
     public int getPageBoxYMin(int page,String box) throws BadPageNumException{
       if (doc == null) throw new NullPointerException();
       if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
       PDFRectangle b = getPageBox(page,box);
       return b==null ? 0 : b.y1;
     }
     /** 取得第幾頁指定 box 的 第二個 x 座標位置
      * box 可以是  "media","crop","bleed","trim","art" ( 忽略大小寫 )
      * @param page page number, 1 is first page
      * @param box a string of page box, media|crop|bleed|trim|art
      * @return 指定 box 的 第二個 x 座標位置
      * @throws NullPointerException 
      * @throws BadPageNumException 
      */
      public int getPageBoxXMax(int page,String box) throws BadPageNumException{
        if (doc == null) throw new NullPointerException();
        if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
        PDFRectangle b = getPageBox(page,box);
        return b==null ? 0 : b.x2;
      }
      /** 取得第幾頁指定 box 的 第二個 y 座標位置
       * box 可以是  "media","crop","bleed","trim","art" ( 忽略大小寫 )
       * @param page page number, 1 is first page
       * @param box a string of page box, media|crop|bleed|trim|art
       * @return 指定 box 的 第二個 y 座標位置
       * @throws NullPointerException 
       * @throws BadPageNumException 
       */
       public int getPageBoxYMax(int page,String box) throws BadPageNumException{
         if (doc == null) throw new NullPointerException();
         if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
         PDFRectangle b = getPageBox(page,box);
         return b==null ? 0 : b.y2;
      }
    /**
     * 取得第 page 頁的 crop 寬度
     * @param page page number, 1 is first page
     * @return width in point
     * @throws NullPointerException
     * @throws BadPageNumException
     */
    public int getPageWidth(int page) throws BadPageNumException{
        if (doc == null) throw new NullPointerException();
        if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
        // The width comes from the crop box, in points.
        return doc.getPageCropWidth(page);
    }
    /**
     * 取得第 page 頁的 crop 高度
     * @param page page number, 1 is first page
     * @return high in point
     * @throws NullPointerException
     * @throws BadPageNumException
     */
    public int getPageHeight(int page) throws BadPageNumException{
        if (doc == null) throw new NullPointerException();
        if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
        return doc.getPageCropHeight(page);
    }
    /**
     * 取得頁面旋轉角度, 零度角是正常ˇ的的放直方式.
     * @param page page number, 1 is first page
     * @return 360 degree circler. 0 degree is normally vertical direction
     * @throws NullPointerException
     * @throws BadPageNumException
     */
    public int getPageRotation(int page) throws BadPageNumException{
        if (doc == null) throw new NullPointerException();
        if (page < 1 || page > doc.getNumPages()) throw new BadPageNumException();
        return doc.getPageRotate(page);
    }
    /**
     * 取得文件密碼是否有解密可以抽取文中字的權限.
     * @return 許可為true,否則為 false
     * @throws NullPointerException
     */
    public boolean okToExtractText(){
        if (doc == null) throw new NullPointerException();
        return doc.okToCopy(false);
    }
    /**
     * 取得文件密碼是否有解密可以列印的權限.
     * @return 許可為true,否則為false
     * @throws NullPointerException
     */
    public boolean okToPrint(){
        if (doc == null) throw new NullPointerException();
        return doc.okToPrint(false);
    }

     //----- miscellaneous
     public void setTextEncoding(String encodingName) {
       // This is a global setting, so it applies to text from every instance.
       GlobalParams.obj.setTextEncoding(encodingName);
     }

}
