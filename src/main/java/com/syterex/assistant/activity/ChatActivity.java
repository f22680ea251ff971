/*
 * Chat screen for one contact, looked up by a fixed number. It lists that contact's messages in a
 * RecyclerView and sends text or image messages through the service's message service. onCreate
 * wires the view model events, the list, swipe refresh and the input listeners, and subscribes to
 * FileSasTokeReceivedEvent on RxBus. onServiceReady loads the newest 10 messages and installs the
 * onMessageAdded callback, and each swipe refresh prepends up to 20 older ones, tracked by
 * loadedStart. Sending an image runs in stages: pick, preview dialog, token request, then an
 * upload on a background thread once the token event arrives, and finally the message is stored
 * and sent on the main thread.
 */
package com.syterex.assistant.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syterex.assistant.R;
import com.syterex.assistant.databinding.ActivityChatBinding;
import com.syterex.assistant.viewmodel.ChatSession;
import com.syterex.assistant.viewmodel.ChatViewModel;
import com.syterex.assistant.viewmodel.MessageAdapter;
import com.syterex.assistant.viewmodel.MessageViewModel;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.FileSasTokeReceivedEvent;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.RxBus;
import com.syterex.assistant.utility.AppUtils;
import com.microsoft.azure.storage.c0.m;
import com.microsoft.azure.storage.c0.o;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatActivity extends VoiceServiceActivity {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChatActivity.class);

	/**
	 * Created in onCreate, passed to every MessageViewModel, and released in onDestroy.
	 */
	private ChatSession chatSession;

	/**
	 * Same list instance that is handed to MessageAdapter. Index 0 holds the oldest loaded
	 * message, so earlier pages are inserted from 0 and new messages are appended at the end.
	 */
	private List<MessageViewModel> messages;
	private MessageAdapter messageAdapter;
	private EditText inputEdit;
	private Toolbar toolbar;
	private RecyclerView messageList;

	private SwipeRefreshLayout swipeRefresh;
	private Contact contact;
	/**
	 * Index in contact.getMessages() of the oldest message shown; 0 means nothing older is left to
	 * load.
	 */
	private int loadedStart;

	private ActivityChatBinding binding;
	private ChatViewModel chatViewModel;

	private Uri imageUri;
	private String imageName;
	private long imageSize;

	private d.b.a.c.a_2 subscriptions = new d.b.a.c.a_2();

	/**
	 * Kept as a field so the same callback is installed in onServiceReady and cleared with
	 * null in onDestroy.
	 */
	private Contact.OnMessageAdded onMessageAdded = message -> {
		onMessageAdded(message);
	};

	/**
	 * Appends at the end and returns the new position, which equals the list size before the add.
	 */
	private int addMessageView(Message message) {
		int index = messages.size();
		messages.add(index, new MessageViewModel(message, chatSession));
		return index;
	}

	/**
	 * Called back by the contact for each new message. The view model is appended, and its index
	 * is passed on to both the adapter and the list.
	 */
	private void onMessageAdded(Message message) {
		int index = addMessageView(message);
		messageAdapter.n(index);
		messageList.s1(index);
	}

	/**
	 * Runs on the main thread after a successful upload. Type 5 is used both on the stored message
	 * and in sendImage. The message is stored on the contact and the account is saved before the
	 * service is asked to send, and the progress dialog from requestSasToken is dismissed last.
	 */
	private void sendImageMessage(ProgressDialog progressDialog) {
		Message message = new Message("", 0, System.currentTimeMillis(), true);
		message.setImageFile("https://blobstore.example/image/" + imageName);
		message.setType(5);
		message.setHeard(true);

		contact.addMessage(message, this);

		service.getAccountManager().save();

		service.getMessageService().sendImage("+00000000001", imageName, 5);
		progressDialog.dismiss();
	}

	/**
	 * The Boolean event value is not used. The input text is read twice, once for the stored
	 * message and once for sendText, so clearing the input must stay the last step.
	 */
	private void sendTextMessage(Boolean x) {
		if (contact == null) return;

		Message message = new Message("", 0, System.currentTimeMillis(), true);
		message.setTranscript(chatViewModel.getInputText().getValue());
		message.setType(4);
		message.setHeard(true);

		contact.addMessage(message, this);

		service.getAccountManager().save();

		service.getMessageService().sendText("+00000000001", chatViewModel.getInputText().getValue(), 4);
		chatViewModel.getInputText().setValue("");
	}


	/**
	 * Request code 0 is the one onActivityResult checks to handle the chosen image.
	 */
	private void pickImage(Boolean y) {
		if (contact == null) return;

		Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickIntent, 0);
	}

	/**
	 * 下拉刷新列表
	 */
	private void onRefresh() {
		loadEarlierMessages();
	}

	/**
	 * Focusing the input, like tapping it in onInputClicked, hides the panel by setting
	 * getPanelVisible to false.
	 */
	private void onInputFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			if (chatViewModel != null) {
				chatViewModel.getPanelVisible().setValue(false);
			}
		}
	}

	private void onInputClicked(View v) {
		if (chatViewModel != null) {
			chatViewModel.getPanelVisible().setValue(false);
		}
	}


	/**
	 * RxBus handler registered in onCreate; the token event is what actually starts the upload.
	 */
	private void onSasTokenReceived(FileSasTokeReceivedEvent event) {
		requestSasToken(event);
	}


	/**
	 * Runs on an AsyncTask thread. It uses the token from the event and the imageName, imageUri
	 * and imageSize set in onActivityResult, where imageSize is given as the stream length. Any
	 * exception is only logged, and in that case sendImageMessage is never posted.
	 */
	private void uploadImage(FileSasTokeReceivedEvent event, ProgressDialog progressDialog) {
		try {
			m container = new m(URI.create(event.token));
			o blob = container.c("").a(imageName);
			// try-with-resources closes the picked image's stream once the upload returns or
			// throws.
			try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
				blob.e().p("image/jpg");
				blob.r(imageStream, imageSize);
			}

			// Send the message on the UI thread
			new Handler(Looper.getMainLooper()).post(() -> {
				sendImageMessage(progressDialog);
			});
		} catch (Exception e) {
			LOGGER.error(Log.getStackTraceString(e));
		}
	}

	/**
	 * The dialog's send button only asks for a token; the upload waits for the
	 * FileSasTokeReceivedEvent to arrive.
	 */
	private void onImageDialogConfirmed(DialogInterface dialog, int id) {
		service.getMessageService().requestFileSasToken("image", imageName);
	}

	/**
	 * Prepends up to 20 earlier messages. With loadedStart 15, start is 15, loadedStart clamps
	 * from -5 to 0, and messages 0 to 14 are inserted at positions 0 to 14. With loadedStart 45 it
	 * becomes 25, and messages 25 to 44 are inserted. The refresh spinner is stopped in every
	 * case, even when nothing was loaded.
	 */
	private void loadEarlierMessages() {
		if (loadedStart > 0) {
			int start = loadedStart;
			loadedStart = loadedStart - 20;
			loadedStart = loadedStart < 0 ? 0 : loadedStart;
			int pos = 0;
			// Inserting at a rising pos from 0 keeps the earlier page in its original order, ahead
			// of the messages already shown.
			for(Message message : contact.getMessages().subList(loadedStart, start)) {
				messages.add(pos, new MessageViewModel(message, chatSession));
				messageAdapter.n(pos);
				pos++;
			}
		}

		swipeRefresh.setRefreshing(false);
	}

	private void requestSasToken(FileSasTokeReceivedEvent event) {
		ProgressDialog progressDialog = new ProgressDialog(ChatActivity.this);
		progressDialog.setMessage(getString(R.string.sendlog));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// The upload does network I/O, which Android does not allow on the main thread, so it is
		// handed to a background thread while the spinner shows.
		AsyncTask.execute(() -> {
			uploadImage(event, progressDialog);
		});
	}

	private void showImagePreview(String filePath) {

		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_image, null);

		ImageView imageView = view.findViewById(R.id.image);
		// Decodes the whole file at its full size for the preview.
		Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
		imageView.setImageBitmap(myBitmap);

		new c.d.a.c.u.b_2(this).X(R.string.send_image)
				.y(view)
				.S(R.string.send, (dialog, id) -> onImageDialogConfirmed(dialog, id))
				.a()
				.show();
	}

	@Override
	protected void onServiceReady() {
		service.getChatHandler().stop();
		service.getChatHandler().clear();

		// If the contact is missing, messages and messageAdapter stay null and loadedStart stays
		// 0, so refresh adds nothing, onPause and onDestroy skip the list, and sending a text or
		// picking an image does nothing.
		contact = service.getAccountManager().getAccount().user.getContactById("+00000000001");

		if (null == contact) {
			return;
		}

		messages = new ArrayList<>();
		List<Message> allMessages = contact.getMessages();
		contact.setOnMessageAdded(onMessageAdded);


		int sz = allMessages.size();
		// Shows only the newest 10 messages. With 25 messages, loadedStart becomes 15 and messages
		// 15 to 24 are shown; with 4 it clamps to 0 and all 4 are shown.
		loadedStart = sz - 10;
		loadedStart = loadedStart < 0 ? 0 : loadedStart;
		for(Message message : allMessages.subList(loadedStart, sz)) {
			addMessageView(message);
		}

		// The adapter is created after the list is filled, so the initial messages need no
		// per-item insert calls.
		messageAdapter = new MessageAdapter(messages, false);

		messageList.setAdapter(messageAdapter);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					imageUri = data.getData();
					String selectedImagePath = "";
					final String[] imageColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
					if (imageUri != null) {
						Cursor imageCursor = getContentResolver().query(imageUri, imageColumns, null, null, null);
						if (imageCursor != null) {
							imageCursor.moveToFirst();
							int idx = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							selectedImagePath = imageCursor.getString(idx);

							idx = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
							imageSize = imageCursor.getLong(idx);

							imageName = UUID.randomUUID().toString() + AppUtils.getFileExtension(selectedImagePath);
							showImagePreview(selectedImagePath);
							imageCursor.close();
						}
					}
				}
			}
		}
	}

	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The observers are registered here, before onServiceReady has set contact, which is why
		// sendTextMessage and pickImage return early while contact is null.
		super.onCreate(savedInstanceState);

		binding = DataBindingUtil.setContentView(this, R.layout.activity_chat);
		binding.setLifecycleOwner(this);

		chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
		binding.setViewModel(chatViewModel);

		chatViewModel.getSendTextEvent().observe(this, result -> {
			sendTextMessage(result);
		});

		chatViewModel.getPickImageEvent().observe(this, result -> {
			pickImage(result);
		});

		messageList = (RecyclerView) findViewById(R.id.messageList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.A2(true);
		messageList.setLayoutManager(layoutManager);
		chatSession = new ChatSession();

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(this::onRefresh);

		inputEdit = (EditText) findViewById(R.id.inputEdit);
		inputEdit.setOnFocusChangeListener(this::onInputFocusChanged);
		inputEdit.setOnClickListener(this::onInputClicked);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_service);
		G(toolbar);

		z().s(true);
		z().t(true);

		// Register to the event bus
		subscriptions.a(RxBus.getInstance().register(FileSasTokeReceivedEvent.class, event -> {
			onSasTokenReceived(event);
		}));
	}


	/** Called system destroy. */
	@Override
	protected void onDestroy() {
		// The callback is detached first, so the contact no longer calls into this activity's
		// list. chatSession is released before the view models are disposed, and the RxBus
		// subscriptions are dropped last.
		super.onDestroy();

		if (contact != null) {
			contact.setOnMessageAdded(null);
		}

		chatSession.release();

		if(messages != null) {
			for (MessageViewModel message : messages) {
				if(message != null) {
					message.dispose();
				}
			}
		}
		subscriptions.c();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Mark the shown text messages as heard
		if(messages != null) {
			for (MessageViewModel message : messages) {
				if (message != null && message.getMessage().isTextMessage()) {
					message.getMessage().setHeard(true);
				}
			}
		}
	}
}
