package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFRef;

public class PdfFieldBtn extends PdfField
{
   PdfFieldBtn(PDFRef ref, int type, PdfField parent)
   {
      super(ref, type, parent);
   }

   public PdfField.FieldValue getValue()
   {
      return super.getValue();
   }

   // flag 65536 marks a push button, 32768 a radio button
   public boolean isPushButton()
   {
      return getType() == TYPE_BUTTON && flagIsSet(65536);
   }

   public boolean isCheckBox()
   {
      return getType() == TYPE_BUTTON && flagIsClear(65536) && flagIsClear(32768);
   }

   public boolean isRadioButton()
   {
      return getType() == TYPE_BUTTON && flagIsClear(65536) && flagIsSet(32768);
   }

   /**
    * 33554432 is 1 << 25. Unlike the other queries, this one does not check the field type.
    */
   public boolean isRadiosInUnison()
   {
      return flagIsSet(33554432);
   }
}
