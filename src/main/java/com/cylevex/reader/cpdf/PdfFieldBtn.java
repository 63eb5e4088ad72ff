/*
 * Button form field that tells push button, check box and radio button apart from the field type
 * and two flags: push button has the push flag, radio button only the radio flag, check box
 * neither.
 */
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

   public boolean isPushButton()
   {
      return getType() == TYPE_BUTTON && flagIsSet(FLAG_PUSHBUTTON);
   }

   public boolean isCheckBox()
   {
      return getType() == TYPE_BUTTON && flagIsClear(FLAG_PUSHBUTTON) && flagIsClear(FLAG_RADIOBUTTON);
   }

   public boolean isRadioButton()
   {
      return getType() == TYPE_BUTTON && flagIsClear(FLAG_PUSHBUTTON) && flagIsSet(FLAG_RADIOBUTTON);
   }

   /**
    * Unlike the other queries, this one does not check the field type.
    */
   public boolean isRadiosInUnison()
   {
      return flagIsSet(FLAG_RADIOSINUNISON);
   }
}
