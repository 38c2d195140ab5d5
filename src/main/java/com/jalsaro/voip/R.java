package com.jalsaro.voip;

/** Application resource IDs. */
public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int answer=2131034141,brand=2131034146,brand_dark=2131034147,call_toggle_bg=2131034158,call_toggle_text=2131034159,divider=2131034206,hangup=2131034211,icon_bg=2131034214,key_bg=2131034215,key_bg_dark=2131034216,key_digit_light=2131034217,key_pressed=2131034218,nav_icon=2131034873,nav_item=2131034874,nav_label=2131034875,on_brand_secondary=2131034878,status_failed=2131034893,status_off=2131034894,status_ok=2131034895,status_progress=2131034896,strip=2131034897,surface=2131034898,text_hint=2131034905,text_primary=2131034906,text_secondary=2131034907;
  }
  public static final class drawable {
    private drawable() {}
    public static int app_logo=2131165303,avatar_bg=2131165304,bar=2131165307,call_bg=2131165316,call_chip=2131165317,dot=2131165323,dot_glow=2131165324,glass_card=2131165325,header_bg=2131165326,ic_account=2131165327,ic_add_circle=2131165328,ic_apps=2131165329,ic_back=2131165331,ic_backspace=2131165332,ic_call=2131165333,ic_call_end=2131165340,ic_call_made=2131165341,ic_call_received=2131165342,ic_contacts=2131165345,ic_dialpad=2131165346,ic_dollar=2131165347,ic_history=2131165348,ic_info=2131165349,ic_ivr=2131165350,ic_launcher_fg=2131165352,ic_list=2131165353,ic_lock=2131165354,ic_mic_off=2131165358,ic_more=2131165359,ic_pause=2131165364,ic_settings=2131165366,ic_share=2131165367,ic_shield=2131165368,ic_speaker=2131165369,ic_support=2131165370,ic_wallet=2131165371,icon_circle=2131165372,icon_circle_green=2131165373,icon_circle_red=2131165374,key_dark=2131165376,key_light=2131165377,logo_circle=2131165378,logo_circle_gold=2131165379,logo_glass=2131165380,logo_white_circle=2131165381,nav_bg=2131165440,nav_item_bg=2131165441,pill_glass=2131165456,pulse_ring=2131165457,ring=2131165458,ring_white=2131165459,splash_gradient=2131165460,splash_window=2131165461,status_pill=2131165462,strip_bg=2131165463;
  }
  public static final class font {
    private font() {}
    public static int poppins_bold=2131230720,poppins_light=2131230721,poppins_medium=2131230722,poppins_regular=2131230723,poppins_semibold=2131230724;
  }
  public static final class id {
    private id() {}
    public static int about_powered=2131296270,about_support=2131296271,about_version=2131296272,about_whatsapp=2131296273,account_status=2131296308,add_contact=2131296329,answer_button=2131296336,avatar_initial=2131296344,back_button=2131296345,backspace=2131296346,balance_pill=2131296347,balance_text=2131296348,bottom_nav=2131296355,brand_title=2131296357,call_button=2131296359,call_state=2131296360,clear_history=2131296373,decline_button=2131296395,dialpad=2131296405,dialpad_area=2131296406,dialpad_page=2131296407,direction_icon=2131296410,dtmf_pad=2131296422,dtmf_text=2131296423,hangup_button=2131296463,history_count=2131296467,history_empty=2131296468,history_list=2131296469,history_page=2131296470,hold_button=2131296471,incoming_controls=2131296481,keypad_button=2131296491,log_avatar=2131296502,log_call=2131296503,log_details=2131296504,log_name=2131296505,more_account=2131296540,more_balance=2131296541,more_grid=2131296542,more_icon=2131296543,more_label=2131296544,more_page=2131296545,more_topup=2131296546,mute_button=2131296572,nav_contacts=2131296573,nav_dialpad=2131296574,nav_history=2131296575,nav_more=2131296576,number_input=2131296591,ongoing_controls=2131296594,password=2131296617,password_layout=2131296618,pulse_ring_1=2131296631,pulse_ring_2=2131296632,quality_bars=2131296633,quality_pill=2131296634,quality_text=2131296635,rate_check_button=2131296637,rate_code=2131296638,rate_name=2131296639,rate_number=2131296640,rate_result=2131296641,rate_value=2131296642,rates_list=2131296643,rates_status=2131296644,remote_name=2131296647,remove_button=2131296648,save_button=2131296657,speaker_button=2131296693,splash_bottom=2131296695,splash_logo=2131296696,splash_name=2131296697,splash_tagline=2131296698,splash_version=2131296699,status_bar=2131296715,status_dot=2131296716,status_text=2131296717,tagline=2131296738,username=2131296779;
  }
  public static final class layout {
    private layout() {}
    public static int activity_about=2131492892,activity_account=2131492893,activity_call=2131492894,activity_main=2131492895,activity_rates=2131492896,activity_splash=2131492897,item_call_log=2131492916,item_more=2131492917,item_rate=2131492918;
  }
  public static final class menu {
    private menu() {}
    public static int bottom_nav=2131623936;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=2131689472,ic_launcher_round=2131689473;
  }
  public static final class string {
    private string() {}
    public static int about=2131820571,about_tagline=2131820572,about_text=2131820573,about_version=2131820574,add_contact=2131820575,answer=2131820577,app_name=2131820578,back=2131820580,backspace=2131820581,balance=2131820582,balance_url=2131820583,buy_credit=2131820590,buy_credit_url=2131820591,call=2131820592,call_ended=2131820593,call_failed=2131820594,calling=2131820602,channel_incoming=2131820603,channel_service=2131820604,check=2131820608,clear=2131820609,contact_support=2131820611,contacts=2131820612,decline=2131820613,dialpad=2131820614,display_name=2131820615,domain=2131820616,domain_help=2131820617,hang_up=2131820623,held_by_remote=2131820624,history=2131820626,history_count=2131820627,history_empty=2131820628,hold=2131820629,incoming_call=2131820631,invalid_account=2131820632,invite=2131820633,invite_text=2131820634,ivr=2131820636,ivr_number=2131820637,keypad=2131820638,loading=2131820641,log_missed=2131820642,log_not_answered=2131820643,logging_in=2131820644,login_failed=2131820645,login_timeout=2131820646,mic_permission_needed=2131820685,more=2131820686,mute=2131820749,no_account=2131820750,not_available=2131820751,not_configured=2131820752,number_hint=2131820753,on_hold=2131820754,password=2131820755,password_saved_hint=2131820756,powered_by=2131820762,provider_help=2131820763,provider_section=2131820764,proxy=2131820765,proxy_help=2131820766,quality_excellent=2131820767,quality_fair=2131820768,quality_good=2131820769,quality_poor=2131820770,rate_check_hint=2131820771,rate_code=2131820772,rate_for_number=2131820773,rate_not_available=2131820774,rates=2131820775,rates_empty=2131820776,rates_error=2131820777,rates_subtitle=2131820778,rates_url=2131820779,remove=2131820780,remove_account=2131820781,remove_account_confirm=2131820782,ringing=2131820783,save_register=2131820784,saved=2131820785,secure_note=2131820790,service_running=2131820791,settings=2131820792,sign_in_subtitle=2131820795,sip_account=2131820796,speaker=2131820797,status_failed=2131820799,status_no_account=2131820800,status_offline=2131820801,status_registered=2131820802,status_registering=2131820803,support=2131820804,support_url=2131820805,tagline=2131820806,top_up=2131820807,transport=2131820808,tunnel_connecting=2131820809,tunnel_err_endpoint=2131820810,tunnel_err_not_configured=2131820811,tunnel_err_permission=2131820812,tunnel_error=2131820813,tunnel_off=2131820814,tunnel_on=2131820815,tunnel_permission_denied=2131820816,tunnel_session=2131820817,username=2131820818,username_password_required=2131820819,your_balance=2131820820,your_rates=2131820821;
  }
  public static final class style {
    private style() {}
    public static int ApEditText=2131886091,ApText=2131886092,CallToggle=2131886369,CallToggleCell=2131886370,CallToggleLabel=2131886371,Field=2131886375,FieldRounded=2131886376,NavIndicator=2131886397,NavLabel=2131886398,NavLabelActive=2131886399,SectionTitle=2131886431,ShapeCircle=2131886494,Theme_VoipDialer=2131886720,Theme_VoipDialer_Splash=2131886721,Theme_VoipDialer_SplashBase=2131886722;
  }
}
