/*
 * Holds one timed trigger and works out when it fires next, in one of the six modes listed in
 * TrigerMode: a single time, a repeating interval, or a daily, weekly, monthly or yearly slot
 * copied from fields of trigerTime. getNextTrigerTime builds that time, moved earlier by
 * reminderMills, and caches it in nextTrigerTime. checkTime separately tests whether now lies near
 * the current slot. TrigerManager sorts and schedules triggers by getNextTrigerTime and runs the
 * handler when that time comes.
 */
package ime.calendar;

import java.util.Calendar;

public class TimeTriger
{
    //此触发器的唯一ID值
    private long uniqueId;
    
    //触发模式
    private int trigerMode;
    
    //触发时间
    private Calendar trigerTime;
    
    //过期时间
    private Calendar expireTime;
    
    //每周指定哪几天触发
    private byte weekDays;
    
    //提前触发毫秒数
    private long reminderMills;
    
    //间隔多少毫秒再次触发
    private long intervalMills;
    
    //触发处理器
    private TrigerHandler handler;
    
    /**
     * Cache of the last computed time, which getNextTrigerTime returns unchanged while it is still
     * in the future. The setters do not clear it, so a changed schedule takes effect only after
     * the cached time passes.
     */
    private Calendar nextTrigerTime = null;
    
    public long getUniqueId()
    {
        return uniqueId;
    }
    
    public void setUniqueId(long uniqueId)
    {
        this.uniqueId = uniqueId;
    }
    
    public int getTrigerMode()
    {
        return trigerMode;
    }
    
    public void setTrigerMode(int trigerMode)
    {
        this.trigerMode = trigerMode;
    }
    
    public Calendar getTrigerTime()
    {
        return trigerTime;
    }
    
    public void setTrigerTime(Calendar trigerTime)
    {
        this.trigerTime = trigerTime;
    }
    
    public Calendar getExpireTime()
    {
        return expireTime;
    }
    
    public void setExpireTime(Calendar expireTime)
    {
        this.expireTime = expireTime;
    }
    
    public byte getWeekDays()
    {
        return weekDays;
    }
    
    /**
     * Bit n selects weekday n, counting Sunday as 0; for example 34 (bits 1 and 5) means Monday
     * and Friday. Only bits 0 to 6 are read.
     */
    public void setWeekDays(byte weekDays)
    {
        this.weekDays = weekDays;
    }
    
    public long getIntervalMills()
    {
        return intervalMills;
    }
    
    /**
     * Read only by the interval mode, where it must be positive once trigerTime has passed: zero
     * reaches the remainder step and throws ArithmeticException.
     */
    public void setIntervalMills(long intervalMills)
    {
        this.intervalMills = intervalMills;
    }
    
    public TrigerHandler getHandler()
    {
        return handler;
    }
    
    public void setHandler(TrigerHandler handler)
    {
        this.handler = handler;
    }
    
    public long getReminderMills()
    {
        return reminderMills;
    }
    
    /**
     * Every time that getNextTrigerTime builds is moved this many milliseconds earlier, and so are
     * checkTime's daily, monthly and yearly slots.
     */
    public void setReminderMills(long reminderMills)
    {
        this.reminderMills = reminderMills;
    }
    
    /**
     * True when now is strictly less than toleranceSeconds from the slot, in either direction. The
     * single-time mode uses trigerTime unshifted; daily, monthly and yearly rebuild the slot in
     * the current period minus reminderMills; the other modes always give true. Example: tolerance
     * 60, daily 08:00 and a reminder of 300000 ms give true for any moment under a minute from
     * 07:55.
     */
    public boolean checkTime(long toleranceSeconds)
    {
        Calendar now = Calendar.getInstance();
        switch (trigerMode)
        {
            case TrigerMode.ONCE:
                if (Math.abs(now.getTimeInMillis() - trigerTime.getTimeInMillis()) < toleranceSeconds * 1000)
                    return true;
                else
                    return false;
            case TrigerMode.PERIODTIME:
                return true;
            case TrigerMode.PERDAY:
                Calendar perday = Calendar.getInstance();
                perday.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                perday.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                perday.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                perday.add(Calendar.MILLISECOND, (int)-reminderMills);
                if (Math.abs(now.getTimeInMillis() - perday.getTimeInMillis()) < toleranceSeconds * 1000)
                    return true;
                else
                    return false;
            case TrigerMode.PERWEEK:
                return true;
            case TrigerMode.PERMONTH:
                Calendar permonth = Calendar.getInstance();
                permonth.set(Calendar.DAY_OF_MONTH, trigerTime.get(Calendar.DAY_OF_MONTH));
                permonth.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                permonth.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                permonth.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                permonth.add(Calendar.MILLISECOND, (int)-reminderMills);
                if (Math.abs(now.getTimeInMillis() - permonth.getTimeInMillis()) < toleranceSeconds * 1000)
                    return true;
                else
                    return false;
            case TrigerMode.PERYEAR:
                Calendar peryear = Calendar.getInstance();
                peryear.set(Calendar.MONTH, trigerTime.get(Calendar.MONTH));
                peryear.set(Calendar.DAY_OF_MONTH, trigerTime.get(Calendar.DAY_OF_MONTH));
                peryear.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                peryear.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                peryear.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                peryear.add(Calendar.MILLISECOND, (int)-reminderMills);
                if (Math.abs(now.getTimeInMillis() - peryear.getTimeInMillis()) < toleranceSeconds * 1000)
                    return true;
                else
                    return false;
                default:
                    return true;
        }
    }
    
    /**
     * Returns the next firing time, or null once expireTime has passed or the weekly mode finds no
     * day. The returned Calendar is the cached field itself, so a caller that changes it changes
     * the cache.
     */
    public Calendar getNextTrigerTime()
    {
        Calendar now = Calendar.getInstance();
        // A null expireTime never counts as passed, since Calendar.after returns false for an
        // argument that is not a Calendar.
        if (now.after(expireTime))
            return null;
        if (nextTrigerTime != null && nextTrigerTime.after(now))
            return nextTrigerTime;
        
        switch (trigerMode)
        {
            // A passed trigerTime yields a time in the past, not null; addTriger with
            // discardAtPastTime drops such triggers.
            case TrigerMode.ONCE:
                nextTrigerTime = (Calendar)trigerTime.clone();
                nextTrigerTime.add(Calendar.MILLISECOND, (int)-reminderMills);
                break;
            case TrigerMode.PERIODTIME:
                // Example: trigerTime 10:00, interval 3,600,000 ms and now 12:20. The elapsed
                // 8,400,000 ms exceeds one interval, so diff = 3,600,000 - 8,400,000 mod 3,600,000
                // = 2,400,000 ms, giving 13:00. Before trigerTime, diff is just the wait until it.
                long diff;
                if (trigerTime.getTimeInMillis() > now.getTimeInMillis())
                    diff = trigerTime.getTimeInMillis() - now.getTimeInMillis();
                else if (now.getTimeInMillis() - trigerTime.getTimeInMillis() < intervalMills)
                    diff = intervalMills - (now.getTimeInMillis() - trigerTime.getTimeInMillis());
                else
                    diff = intervalMills - Math.abs(now.getTimeInMillis() - trigerTime.getTimeInMillis()) % intervalMills;
                // A slot under 30 seconds away is replaced by a full interval counted from now: at
                // 12:59:50 in the example diff is 10,000 ms, so the result is 13:59:50.
                if (diff < 30 * 1000)
                    diff = intervalMills;
                now.add(Calendar.MILLISECOND, (int)diff);
                nextTrigerTime = now;
                nextTrigerTime.add(Calendar.MILLISECOND, (int)-reminderMills);
                break;
            case TrigerMode.PERDAY:
                nextTrigerTime = Calendar.getInstance();
                nextTrigerTime.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                nextTrigerTime.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                nextTrigerTime.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                nextTrigerTime.add(Calendar.MILLISECOND, (int)-reminderMills);
                // For 08:00 with a 600,000 ms reminder, at 09:00 today's 07:50 has passed, so
                // tomorrow's 07:50 is returned.
                if (!nextTrigerTime.after(now))
                    nextTrigerTime.add(Calendar.DATE, 1);
                break;
            case TrigerMode.PERWEEK:
            {
                if (weekDays == 0)
                    return null;
                
                nextTrigerTime = Calendar.getInstance();
                nextTrigerTime.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                nextTrigerTime.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                nextTrigerTime.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                
                now.setFirstDayOfWeek(Calendar.SUNDAY);
                // Calendar.SUNDAY is 1, so this gives 0 for Sunday, matching bit 0 of weekDays.
                int currDay = now.get(Calendar.DAY_OF_WEEK) - 1;    // 0-Sunday
                // Eight passes reach the same weekday one week on, so a day selected for today
                // whose time has passed comes back. Example: Wednesday (3), only bit 3 set, 09:00
                // at 10:00. Today fails, indices 4, 5, 6, 0, 1 and 2 are unset, and i = 10 gives
                // next Wednesday 09:00.
                for (int i = currDay; i < currDay + 8; i++)
                {
                    int index = Math.abs(i % 7);
                    if ((weekDays & (1 << index)) != 0)
                    {
                        // 每个候选日都从当天基准时间计算，避免偏移和提前量累加
                        Calendar candidate = (Calendar)nextTrigerTime.clone();
                        candidate.add(Calendar.DATE, (i - currDay));
                        candidate.add(Calendar.MILLISECOND, (int)-reminderMills);
                        if (candidate.after(now))
                        {
                            nextTrigerTime = candidate;
                            return nextTrigerTime;
                        }
                    }
                }
                return null;
            }
            case TrigerMode.PERMONTH:
                nextTrigerTime = Calendar.getInstance();
                // Calendar is lenient by default, so day 31 in a 30-day month rolls over to the
                // 1st of the next month, here and in checkTime.
                nextTrigerTime.set(Calendar.DAY_OF_MONTH, trigerTime.get(Calendar.DAY_OF_MONTH));
                nextTrigerTime.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                nextTrigerTime.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                nextTrigerTime.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                nextTrigerTime.add(Calendar.MILLISECOND, (int)-reminderMills);
                if (!nextTrigerTime.after(now))
                    nextTrigerTime.add(Calendar.MONTH, 1);
                break;
            case TrigerMode.PERYEAR:
                nextTrigerTime = Calendar.getInstance();
                nextTrigerTime.set(Calendar.MONTH, trigerTime.get(Calendar.MONTH));
                nextTrigerTime.set(Calendar.DAY_OF_MONTH, trigerTime.get(Calendar.DAY_OF_MONTH));
                nextTrigerTime.set(Calendar.HOUR_OF_DAY, trigerTime.get(Calendar.HOUR_OF_DAY));
                nextTrigerTime.set(Calendar.MINUTE, trigerTime.get(Calendar.MINUTE));
                nextTrigerTime.set(Calendar.SECOND, trigerTime.get(Calendar.SECOND));
                nextTrigerTime.add(Calendar.MILLISECOND, (int)-reminderMills);
                if (!nextTrigerTime.after(now))
                    nextTrigerTime.add(Calendar.YEAR, 1);
                break;
            // An unknown mode returns whatever nextTrigerTime already holds, or null if nothing
            // was ever computed.
            default:
                break;
        }
        
        return nextTrigerTime;
    }
    
    /**
     * Codes for trigerMode, switched on by checkTime and getNextTrigerTime.
     */
    public class TrigerMode
    {
        //一次性触发
        public static final int ONCE = 1;
        //间隔一定时间触发
        public static final int PERIODTIME = 2;
        //每天指定时间触发
        public static final int PERDAY = 3;
        //每周指定一天指定时间触发
        public static final int PERWEEK = 4;
        //每月指定一天指定时间触发
        public static final int PERMONTH = 5;
        //每年指定一天指定时间触发
        public static final int PERYEAR = 6;
    }
}
