/*
 * Decides from a notification title whether to flash, using keyword rules for six event types.
 * Each EventOtherApp holds "true" substrings that allow a match and "false" substrings that veto
 * it, and the constructor fills them all. getPermissionAlarm checks only the alarm rules, while
 * getPermissionFlashApp checks the event ids an app has selected, in the app's order. getInstance
 * keeps one shared instance, so the Context given on the first call is the one kept. getKeyword
 * and getListKeyword expose five of the events; the alarm event is not among them.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

public class EventsFactory {

    /**
     * Event ids stored in an app's keyword list and resolved by getEventOtherApp. EVENT_ALARM is
     * resolved only by getPermissionAlarm.
     */
    public static final int EVENT_MESSAGE = 1;
    public static final int EVENT_NEW_FRIEND = 2;
    public static final int EVENT_NOTIFICATION = 3;
    public static final int EVENT_LIKE = 5;
    public static final int EVENT_COMMENT = 6;
    public static final int EVENT_ALARM = 7;


    private Context context;
    private Resources res;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EventsFactory instance = null;

    private EventOtherApp eventMessage;
    private EventOtherApp eventNewFriend;
    private EventOtherApp eventNotification;
    private EventOtherApp eventLike;
    private EventOtherApp eventComments;
    private EventOtherApp eventAlarm;

    /**
     * Each event is paired with its id and a string resource; the keyword lists are then filled
     * below.
     */
    private EventsFactory(Context context){
        this.context = context;
        res = context.getResources();
        eventMessage = new EventOtherApp(EVENT_MESSAGE, res.getString(R.string.keyword_messages));
        eventNewFriend = new EventOtherApp(EVENT_NEW_FRIEND, res.getString(R.string.keyword_newfriends));
        eventNotification = new EventOtherApp(EVENT_NOTIFICATION, res.getString(R.string.keyword_notification));
        eventLike = new EventOtherApp(EVENT_LIKE, res.getString(R.string.keyword_like));
        eventComments = new EventOtherApp(EVENT_COMMENT, res.getString(R.string.keyword_comment));
        eventAlarm = new EventOtherApp(EVENT_ALARM, res.getString(R.string.is_alarm));
        eventMessage.addTrue("сообщени"); //message in russian
        eventMessage.addTrue("письмо"); //letter
        eventMessage.addTrue("писем"); //letters
        eventMessage.addTrue("skype");
        eventMessage.addTrue("message");
        // These two one-character entries make any title with a colon or an at-sign count as a
        // message, unless a false entry also matches. For example, "Anna: hi" matches ":".
        eventMessage.addTrue(":");
        eventMessage.addTrue("@");
        eventMessage.addTrue("messaggi"); //messages in italian
        // False entries veto the message event even when a true entry also matches. For example,
        // "missed call: anna" contains both ":" and "call", so the message event does not allow
        // it.
        eventMessage.addFalse("введите текст");
        eventMessage.addFalse("вызов"); //call in russian
        eventMessage.addFalse("звонок"); //call in russian
        eventMessage.addFalse("call");
        eventMessage.addFalse("呼叫"); //call in chinese

        eventNewFriend.addTrue("друж"); //friend in russian
        eventNewFriend.addTrue("друз"); //friends in russian
        eventNewFriend.addTrue("друг"); //friend in russian
        eventNewFriend.addTrue("подпис"); //subscriber in russian
        eventNewFriend.addTrue("riend"); //friend in english
        eventNewFriend.addTrue("友"); //friend in chinese

        eventNotification.addTrue("уведомлен");
        eventNotification.addTrue("новы");
        eventNotification.addTrue("ново"); //new in russian
        eventNotification.addTrue("вас");
        eventNotification.addTrue("notif");
        eventNotification.addTrue("new");
        eventNotification.addTrue("Тест");
        eventNotification.addTrue("Test");
        eventNotification.addTrue("test");
        eventNotification.addTrue("测试运行"); //test run in chinese
        eventNotification.addTrue("notifica"); //notification in italian

        // The first two entries are also in eventLike, so a title matching either one passes both
        // the comment and the like checks.
        eventComments.addTrue("нрав"); //likes in russian
        eventComments.addTrue("оцен"); //rated in russian
        eventComments.addTrue("ответ");
        eventComments.addTrue("ommen");
        eventComments.addTrue("post");
        eventComments.addTrue("评论");


        eventLike.addTrue("нрав"); //likes in russian
        eventLike.addTrue("оцен"); //rated in russian
        eventLike.addTrue("поделил");
        eventLike.addTrue("like");
        eventLike.addTrue("喜欢"); //likes in chinese

        eventAlarm.addTrue("удильник"); //alarm in russian
        eventAlarm.addTrue("утро"); //morning in russian
        eventAlarm.addTrue("larm"); //alarm in english
        eventAlarm.addTrue("morning"); //morning in english
        eventAlarm.addTrue("闹钟"); //alarm in chinese
        // getPermissionAlarm checks these vetoes before the alarm words. Short entries such as
        // "at" veto any title containing those letters. For example, "Alarm at 7" lower-cases to
        // "alarm at 7", which contains "at", so the result is false, even though "larm" also
        // matches.
        eventAlarm.addFalse("upcom"); //upcoming
        eventAlarm.addFalse("становл"); //set
        eventAlarm.addFalse("ледующ"); //following
        eventAlarm.addFalse("заранее"); //in advance
        eventAlarm.addFalse("тмене"); //cancel
        eventAlarm.addFalse("nstal"); //install
        eventAlarm.addFalse("ancel");
        eventAlarm.addFalse("set");
        eventAlarm.addFalse("after");
        eventAlarm.addFalse("at");
        eventAlarm.addFalse("через"); //after in russian
        eventAlarm.addFalse("取消"); //cancel in chinese
        eventAlarm.addFalse("后"); //after in chinese
        eventAlarm.addFalse("安装");




        // listEventsOtherApp is declared below the constructor, but field initializers run before
        // the constructor body, so the list already exists here. eventAlarm is not added, so
        // getKeyword(EVENT_ALARM) returns null.
        listEventsOtherApp.add(eventMessage);
        listEventsOtherApp.add(eventComments);
        listEventsOtherApp.add(eventLike);
        listEventsOtherApp.add(eventNewFriend);
        listEventsOtherApp.add(eventNotification);
    }


    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static EventsFactory getInstance(Context context){
        if (instance == null){
            instance = new EventsFactory(context);
        }
        return instance;
    }

    /**
     * The title is lower-cased, and each keyword is lower-cased as well, so "Test" and "test"
     * match alike. Any false hit returns false, otherwise any true hit returns true, otherwise the
     * result is false. A null title throws NullPointerException at toLowerCase.
     */
    public boolean getPermissionAlarm(String title) {
        title = title.toLowerCase();

        ArrayList<String> listTrue = new ArrayList<String>();
        ArrayList<String> listFalse =  new ArrayList<String>();
        listTrue.clear();
        listFalse.clear();

        listFalse.addAll(eventAlarm.getListFalse());
        listTrue.addAll(eventAlarm.getListTrue());
        for (int j = 0; j < listFalse.size(); j++) {
            if (title.contains(listFalse.get(j).toLowerCase())) {
                return false;
            }
        }
        for (int j = 0; j < listTrue.size(); j++) {
            if (title.contains(listTrue.get(j).toLowerCase())) {
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks the app's event ids in order. A false hit vetoes only that event, and the first true
     * hit in any event that was not vetoed returns true. For example, with ids [EVENT_MESSAGE,
     * EVENT_NOTIFICATION] and the title "missed call: new", the message event is vetoed by "call",
     * then the notification event matches "new", so the result is true.
     */
    public boolean getPermissionFlashApp(AppWithFlash app, String title){
        title = title.toLowerCase();
        boolean isAllFalse = true;
        ArrayList<Integer> listKeywords = new ArrayList<Integer>();
        ArrayList<String> listTrue = new ArrayList<String>();
        ArrayList<String> listFalse =  new ArrayList<String>();

        listKeywords.clear();
        listKeywords.addAll(app.getListKeywords());

            for(int i = 0; i < listKeywords.size(); i++){
                // getEventOtherApp returns null for EVENT_ALARM and for any id outside its five
                // cases, so the app's list must hold only those five ids.
                EventOtherApp eventOtherApp = getEventOtherApp(listKeywords.get(i));
                listTrue.clear();
                listFalse.clear();
                listTrue.addAll(eventOtherApp.getListTrue());
                listFalse.addAll(eventOtherApp.getListFalse());
                for(int j = 0; j < listFalse.size(); j++){
                    if (title.contains(listFalse.get(j).toLowerCase())){
                        isAllFalse = false;
                        break;
                    }
                }
                if (isAllFalse){
                    for(int j = 0; j < listTrue.size(); j++){
                        if (title.contains(listTrue.get(j).toLowerCase())){
                            return true;
                        }
                    }
                }
                else{
                    // Resetting the flag lets the next event be judged on its own lists after a
                    // veto.
                    isAllFalse = true;
                }
            }

        return false;
    }

    /**
     * EVENT_ALARM falls to the default branch and gives null.
     */
    private EventOtherApp getEventOtherApp(int idEvent){

        switch (idEvent){
            case EVENT_MESSAGE:
                return eventMessage;

            case EVENT_NEW_FRIEND:
                return eventNewFriend;

            case EVENT_NOTIFICATION:
                return eventNotification;

            case EVENT_LIKE:
                return eventLike;

            case EVENT_COMMENT:
                return eventComments;

            default:
                return null;


        }


    }


    /**
     * Linear search over the five listed events; EVENT_ALARM and unknown ids give null.
     */
    public EventOtherApp getKeyword(int id){
        for(EventOtherApp keyword: listEventsOtherApp){
            if (keyword.getId() == id){
                return keyword;
            }
        }
        return null;
    }

    private ArrayList<EventOtherApp> listEventsOtherApp = new ArrayList<EventOtherApp>();

    /**
     * Returns the live field, so a caller's changes alter the factory's own list.
     */
    public ArrayList<EventOtherApp> getListKeyword(){return listEventsOtherApp;}
}
