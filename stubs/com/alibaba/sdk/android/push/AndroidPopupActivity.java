// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.AndroidPopupActivity): the
// activity a vendor-channel notification tap opens. Plain: an Activity with nothing added.
package com.alibaba.sdk.android.push;

import android.app.Activity;

public class AndroidPopupActivity extends Activity {
}
