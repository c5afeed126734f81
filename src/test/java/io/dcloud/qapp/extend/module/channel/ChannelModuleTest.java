/*
 * Checks system.channel across two pages of PKG. A subscriber on the first page hears messages
 * posted from a page pushed above it. It stops hearing them after unsubscribing. A page popped
 * with router back drops every channel it joined.
 */
package io.dcloud.qapp.extend.module.channel;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.qapp.extend.module.QuickAppModuleTest;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;

/** system.channel: messages posted by one page of an app reach the pages subscribed to the channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelModuleTest extends QuickAppModuleTest {

    @Test
    public void aMessagePostedOnOnePageReachesTheSubscriberOnAnother() {
        String home = top();
        Replies heard = new Replies();
        // heard is the subscription's callback, and each delivered message adds one entry to it.
        call(home, "system.channel", "subscribe", "{name:'news'}", heard);
        call(home, "system.router", "push", "{uri:'/Detail'}");
        // idle(400) lets the push finish, so top() then names the Detail page.
        idle(400);
        Replies poster = new Replies();
        call(top(), "system.channel", "postMessage", "{name:'news',message:'你好'}", poster);
        // The subscriber receives the message with PKG as its source. The poster's own callback
        // receives nothing.
        assertEquals(JSON.parseObject("{result:'success',data:{message:'你好',source:'" + PKG + "'}}"), heard.last());
        assertTrue(poster.list.isEmpty());

        call(home, "system.channel", "unsubscribe", "{name:'news'}");
        call(top(), "system.channel", "postMessage", "{name:'news',message:'再见'}", poster);
        // Still one entry: the post made after unsubscribing reaches nobody.
        assertEquals(1, heard.list.size());
    }

    @Test
    public void aClosedPageLeavesEveryChannel() {
        call(top(), "system.router", "push", "{uri:'/Detail'}");
        idle(400);
        Replies heard = new Replies();
        call(top(), "system.channel", "subscribe", "{name:'a'}", heard);
        call(top(), "system.channel", "subscribe", "{name:'b'}", heard);
        // Going back closes the Detail page that owned both subscriptions, so the posts that
        // follow come from the home page.
        call(top(), "system.router", "back");
        idle(400);
        call(top(), "system.channel", "postMessage", "{name:'a',message:'1'}", new Replies());
        call(top(), "system.channel", "postMessage", "{name:'b',message:'2'}", new Replies());
        assertTrue(heard.list.isEmpty());
    }
}
