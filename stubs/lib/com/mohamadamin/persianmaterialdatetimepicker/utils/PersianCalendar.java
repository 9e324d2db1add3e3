// Stand-in for the Persian Material date/time picker's PersianCalendar: a small replacement
// written for this project. The app only constructs one (and never uses it).
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;

public class PersianCalendar extends GregorianCalendar {
    public PersianCalendar() {
    }
}
