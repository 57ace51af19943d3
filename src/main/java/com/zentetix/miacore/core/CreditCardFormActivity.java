/*
 * Runs the payment step of a room booking: it shows the booking details passed in the intent,
 * loads the property's accepted card types into a spinner, and collects card and guest data. On
 * submit the form is validated, then a first POST sends the booking parameters and asks for XML
 * back. updateXML appends the card fields to every Room element of that reply, and the result is
 * posted as the "xml" parameter to the reserve URL. A "Successfully inserted" message opens
 * ReservationActivity, and a result code of 200 from it finishes this screen with the same code.
 * Each request is held in a field so that a new call or onDestroy can cancel it.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread.OnDownloadListener;
import com.zentetix.miacore.core.StringValidator.Validations;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreditCardFormActivity extends ZenteTixActivity {
	private RelativeLayout wrapper;
	private EditText expire;
	private EditText ccv;
	private Button next;

	/**
	 * Booking values read from the intent extras in onCreateContentView; they are sent unchanged
	 * as POST parameters and stay null if reading the extras fails.
	 */
	private String property_id;
	private String room_id;
	private String checkin_date;
	private String checkout_date;
	private String price;
	private String pax;

	private TextView hotel_name;
	private TextView room_name;
	private TextView checkin_label;
	private TextView checkout_label;
	private TextView price_label;
	private TextView checkin_date_h;
	private TextView checkout_date_h;
	private TextView price_h;
	private TextView user_data_label;

	private EditText card_number;
	private EditText name;
	private EditText surname;
	private EditText phone;
	private EditText mail;

	/**
	 * Second-stage request that posts the completed XML; doBBLiveryReservationRequest cancels and
	 * replaces any earlier one.
	 */
	private HttpBackgroundThread bbliberyReservationRequest;

	/**
	 * Starts as an empty string so the hotel title stays empty when reading the extras throws
	 * before this is assigned.
	 */
	private String hotel_name_s = "";
	private String room_name_s;
	/**
	 * Card type request, started from onCreateContentView, and first-stage booking request,
	 * started by the Next button.
	 */
	private HttpBackgroundThread zentetix_CreditCardRequest;
	private HttpBackgroundThread zentetix_bbliveryRequest;
	private Spinner card_type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreateContentView();

		// The form is shown and the progress dialog hidden straight away. The card type spinner
		// stays empty until doZentetixCreditCardTypeRequest answers.
		wrapper.setVisibility(View.VISIBLE);
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.credit_card_layout, R.id.wrapper);

		// Get Extra
		wrapper = (RelativeLayout) findViewById(R.id.wrapper);

		// Without extras, getExtras() returns null and the first getString throws; the catch
		// leaves every field below it unassigned, so later code must cope with nulls.
		try {
			room_id = getIntent().getExtras().getString("room_id");
			property_id = getIntent().getExtras().getString("property_id");
			checkin_date = getIntent().getExtras().getString("checkin_date");
			checkout_date = getIntent().getExtras().getString("checkout_date");
			price = getIntent().getExtras().getString("price");
			pax = getIntent().getExtras().getString("pax");
			hotel_name_s = getIntent().getExtras().getString("hotel_name");
			room_name_s = getIntent().getExtras().getString("room_name");
		} catch (Exception e) {
		}

		// UI Elements
		card_type = (Spinner) findViewById(R.id.card_type);
		card_number = (EditText) findViewById(R.id.card_number);
		name = (EditText) findViewById(R.id.name);
		surname = (EditText) findViewById(R.id.surname);
		expire = (EditText) findViewById(R.id.expire);
		ccv = (EditText) findViewById(R.id.ccv);
		next = (Button) findViewById(R.id.next);
		hotel_name = (TextView) findViewById(R.id.hotelName);
		room_name = (TextView) findViewById(R.id.roomName);

		phone = (EditText) findViewById(R.id.phone);
		mail = (EditText) findViewById(R.id.mail);
		checkin_date_h = (TextView) findViewById(R.id.checkin_date);
		checkout_date_h = (TextView) findViewById(R.id.checkout_date);
		price_h = (TextView) findViewById(R.id.price);

		price_label = (TextView) findViewById(R.id.price_label);
		checkin_label = (TextView) findViewById(R.id.checkin_label);
		checkout_label = (TextView) findViewById(R.id.checkout_label);
		user_data_label = (TextView) findViewById(R.id.user_data_label);

		// Update data
		hotel_name.setText(hotel_name_s);
		room_name.setText(room_name_s);
		// A null or malformed date makes formatDate return an empty string, so the label is blank
		// rather than the call throwing.
		checkin_date_h.setText(formatDate(checkin_date));
		checkout_date_h.setText(formatDate(checkout_date));

		// A price of "120" is shown as "120 €"; a null or empty price leaves the label empty.
		price_h.setText(price != null && price.length() > 0 ? price + " \u20ac" : "");

		applySettings();

		// Only a fully valid form starts the network chain; otherwise the generic error is shown
		// and nothing is sent.
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValidFormData()) {
					doZentetixBBLiveryRequest();
				} else {
					showErrorDialog(mContext.getString(R.string.book_room_generic_error));
				}
			}
		});

		doZentetixCreditCardTypeRequest();
	}

	/**
	 * Expects year-month-day text split on "-". An input with parts year, "03" and "07" yields "07
	 * " followed by the long name of March in the default locale. The day text is kept as given,
	 * leading zero included, and the year only sets the calendar. Missing parts or non-numeric
	 * values throw inside the try, and an empty string is returned.
	 */
	private String formatDate(String checkin_date) {
		String date = "";

		try {
			String[] data = checkin_date.split("-");
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DATE, Integer.parseInt(data[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(data[1]) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(data[0]));

			date = data[2] + " ";

			date += cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
					Locale.getDefault());
		} catch (Exception e) {
		}

		return date;
	}

	/**
	 * Must run after the views are looked up, since it sets a typeface on each of them; the hotel
	 * name and user data label use the bold face.
	 */
	private void applySettings() {
		// Font settings
		Typeface face = FontManager.getInstance(mContext).getFont(
				"HelveticaNeue.ttf");
		Typeface face_hn_bold = FontManager.getInstance(mContext).getFont(
				"HelveticaNeue-LightMedium.otf");
		hotel_name.setTypeface(face_hn_bold);
		room_name.setTypeface(face);
		checkin_label.setTypeface(face);
		checkout_label.setTypeface(face);
		price_label.setTypeface(face);
		checkin_date_h.setTypeface(face);
		checkout_date_h.setTypeface(face);
		price_h.setTypeface(face);
		user_data_label.setTypeface(face_hn_bold);
		name.setTypeface(face);
		surname.setTypeface(face);
		card_number.setTypeface(face);
		expire.setTypeface(face);
		mail.setTypeface(face);
		phone.setTypeface(face);
		ccv.setTypeface(face);
		next.setTypeface(face);
	}

	/**
	 * Uses &= instead of && so every validator runs even after one fails; the result is true only
	 * if all five checks pass. Surname and phone are not checked here.
	 */
	private boolean isValidFormData() {
		boolean isValid = true;

		// Validate card number
		HashMap<Validations, Object> validations_ccn = new HashMap<Validations, Object>();
		validations_ccn.put(Validations.NOT_EMPTY, "");
		validations_ccn.put(Validations.CONTENT_TYPE_NUMERIC, "");
		isValid &= StringValidator.getInstance(card_number.getText().toString(),
				validations_ccn).isValid();

		// Validate name
		HashMap<Validations, Object> validations_name = new HashMap<Validations, Object>();
		validations_name.put(Validations.NOT_EMPTY, "");
		isValid &= StringValidator.getInstance(name.getText().toString(),
				validations_name).isValid();

		// Validate Expire
		HashMap<Validations, Object> validations_expire = new HashMap<Validations, Object>();
		validations_expire.put(Validations.NOT_EMPTY, "");
		isValid &= StringValidator.getInstance(expire.getText().toString(),
				validations_expire).isValid();

		// Validate CCV
		HashMap<Validations, Object> validations_ccv = new HashMap<Validations, Object>();
		validations_ccv.put(Validations.NOT_EMPTY, "");
		validations_ccv.put(Validations.CONTENT_TYPE_NUMERIC, "");
		isValid &= StringValidator.getInstance(ccv.getText().toString(),
				validations_ccv).isValid();

		// Validate mail
		HashMap<Validations, Object> validations_mail = new HashMap<Validations, Object>();
		validations_mail.put(Validations.REGEX,
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		isValid &= StringValidator.getInstance(mail.getText().toString(),
				validations_mail).isValid();

		return isValid;
	}

	/**
	 * Posts the XML built by updateXML as the single "xml" parameter to the reserve URL. Any
	 * request still held from an earlier call is cancelled first.
	 */
	private void doBBLiveryReservationRequest(String xml_to_send) {
		String reqMethod = "POST";

		if (bbliberyReservationRequest != null) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}
		bbliberyReservationRequest = new HttpBackgroundThread(activity,
				UrlsFactory.getRoomReserveUrl(),
				new OnDownloadListener() {
					@Override
					public void onJSONDownloadListener(ResponseObject response,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {

						// Xml parse
						InputStream is = response.getInputStream();
						String xml_data = Utils.inputStreamToString(is);
						ByteArrayInputStream bs = new ByteArrayInputStream(
								xml_data.getBytes());
						boolean res = isReservationDone(bs);

						try {
							// The form and progress dialog are restored on the UI thread before
							// the outcome is handled; a failure to reach the activity is
							// swallowed.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									wrapper.setVisibility(View.VISIBLE);
									hideProgressDialog();
								}
							});
						} catch (Exception e) {
						}

						// Start over activity
						if (res) {
							Intent reservationActivity = new Intent(mContext,
									ReservationActivity.class);
							startActivityForResult(reservationActivity, 200);

						} else {
							showErrorDialog(mContext
									.getString(R.string.book_room_reservation_error));
						}
					}

					@Override
					public void onImageDownloadComplete(
							ResponseObject response, int requestKey,
							int totalNumber,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {
					}

					@Override
					public void onError(ResponseObject response,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread) {
						showFormWithError();
					}
				});

		// Params
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("xml", xml_to_send));

		bbliberyReservationRequest.setPostParams(params);
		bbliberyReservationRequest.setReq_mode(reqMethod);
		bbliberyReservationRequest.setResp_type(33);
		bbliberyReservationRequest.run();
	}

	/**
	 * Returns true only when the first Succmessage under any RoomUpdateMessage has text equal to
	 * "Successfully inserted", ignoring case. "SUCCESSFULLY INSERTED" passes, but a trailing space
	 * fails. Any parse or XPath error is printed and leaves the text empty, which gives false.
	 */
	private boolean isReservationDone(InputStream response) {
		boolean result = false;
		String data = "";

		// Parse
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse external entities in the server response
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(response);

			doc.getDocumentElement().normalize();

			// get node list
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath
					.compile("//RoomUpdateMessage/Succmessage");
			// The leading "//" matches these elements at any depth, and only the first match is
			// read.
			Object result_ob = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result_ob;

			// Get status
			data = nodes != null && nodes.getLength() > 0 ? nodes.item(0)
					.getTextContent() : "";
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Validate
		if (data.compareToIgnoreCase("Successfully inserted") == 0) {
			result = true;
		}

		return result;
	}

	/**
	 * Shared failure path for both booking stages: it restores the hidden form, removes the
	 * progress dialog and shows the reservation error, all on the UI thread.
	 */
	private void showFormWithError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wrapper.setVisibility(View.VISIBLE);
				hideProgressDialog();
				showErrorDialog(mContext.getString(R.string.book_room_reservation_error));
			}
		});
	}

	/**
	 * Cancels the two booking requests, but only if they have not been cancelled already, and
	 * the card type request.
	 */
	@Override
	protected void onDestroy() {
		// Get rid of pending requests to zentetix server
		if (zentetix_bbliveryRequest != null
				&& !zentetix_bbliveryRequest.isCancelled()) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		// Get rid of pending requests to bbLivery server
		if (bbliberyReservationRequest != null
				&& !bbliberyReservationRequest.isCancelled()) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}

		// The card type request is cancelled whenever it is still held, whatever its state.
		if (zentetix_CreditCardRequest != null) {
			zentetix_CreditCardRequest.cancel(true);
			zentetix_CreditCardRequest = null;
		}

		// The base class is destroyed only after the pending requests are cancelled.
		super.onDestroy();
	}

	/**
	 * First booking stage: posts the booking parameters with mode "returnxml" to the room base
	 * URL. The XML reply is passed through updateXML and forwarded to
	 * doBBLiveryReservationRequest, so the reservation request only starts after this reply
	 * arrives.
	 */
	private void doZentetixBBLiveryRequest() {
		String reqMethod = "POST";

		if (zentetix_bbliveryRequest != null) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		// Show loading dialog
		try {
			// The form stays hidden behind the progress dialog until a callback of either stage
			// restores it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog();
					wrapper.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
		}

		zentetix_bbliveryRequest = new HttpBackgroundThread(this,
				UrlsFactory.getRoomBaseUrl(),
				new OnDownloadListener() {
					@Override
					public void onJSONDownloadListener(ResponseObject response,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {
						// Parse failures are printed and the form is shown again with an error. No
						// reservation request is made in that case.
						try {
							// XML transformation using new data
							String xml_to_send = updateXML(response
									.getInputStream());

							// Do BBlivery request
							doBBLiveryReservationRequest(xml_to_send);
						} catch (XPathExpressionException e) {
							e.printStackTrace();
							showFormWithError();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							showFormWithError();
						} catch (SAXException e) {
							e.printStackTrace();
							showFormWithError();
						} catch (IOException e) {
							e.printStackTrace();
							showFormWithError();
						}
					}

					@Override
					public void onImageDownloadComplete(
							ResponseObject response, int requestKey,
							int totalNumber,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {
					}

					@Override
					public void onError(ResponseObject response,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread) {
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Failures of this stage go to the inherited handleExceptions
									// with the offline view, loading dialog and "nodata" key
									// instead of the form error dialog.
									handleExceptions(offlineBody,
											loadingDialog, "nodata");
								}
							});
						} catch (Exception e) {
						}
					}
				});
		zentetix_bbliveryRequest.setReq_mode(reqMethod);
		zentetix_bbliveryRequest
				.setResp_type(33);
		// The parameters are built now, so they carry the form values at the moment Next was
		// pressed.
		zentetix_bbliveryRequest.setPostParams(getParamsBBLiveryRequest());
		zentetix_bbliveryRequest.run();
	}

	/**
	 * Asks the room base URL for the property's accepted card types and fills the card_type
	 * spinner from the JSON string array in the reply. Any earlier card type request is cancelled
	 * first.
	 */
	private void doZentetixCreditCardTypeRequest() {
		String reqMethod = "POST";

		if (zentetix_CreditCardRequest != null) {
			zentetix_CreditCardRequest.cancel(true);
			zentetix_CreditCardRequest = null;
		}

		zentetix_CreditCardRequest = new HttpBackgroundThread(this,
				UrlsFactory.getRoomBaseUrl(),
				new OnDownloadListener() {
					@Override
					public void onJSONDownloadListener(
							final ResponseObject responseObject,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Transform to response object
								Gson gson = new Gson();
								String[] response;
								try {
									// A reply of ["A","B"] gives two spinner entries; a malformed
									// body or a null result falls back to an empty array, so the
									// spinner is emptied rather than left unset.
									response = gson.fromJson(
											new InputStreamReader(
													responseObject.getInputStream()),
											String[].class);
								} catch (JsonParseException e) {
									response = null;
								}
								if (response == null) {
									response = new String[0];
								}

								// Update UI
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										mContext,
										R.layout.spinner_item,
										response);
								adapter.setDropDownViewResource(
										R.layout.spinner_item_d_d);
								// Setting a new adapter replaces any list loaded before.
								card_type.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onImageDownloadComplete(
							ResponseObject response, int requestKey,
							int totalNumber,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread, String onDemandParam) {
					}

					@Override
					public void onError(ResponseObject response,
							@SuppressWarnings("rawtypes") Class responseType,
							String url_thread) {
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									handleExceptions(offlineBody,
											loadingDialog, "nodata");
								}
							});
						} catch (Exception e) {
						}
					}
				});
		zentetix_CreditCardRequest.setReq_mode(reqMethod);
		zentetix_CreditCardRequest
				.setResp_type(33);
		zentetix_CreditCardRequest
				.setPostParams(getParamsCreditCardTypeRequest());
		zentetix_CreditCardRequest.run();
	}

	/**
	 * Parses the first-stage reply and appends seven children (Cardtype, Cardholder, Cardnumber,
	 * Cardexpiry, Cvv, Submitby, Telephone) to every Room element found at any depth, in that
	 * order and with the current form values. Cardholder takes the first-name field only, and
	 * Cardtype is empty when nothing is selected. With no Room elements the document is serialised
	 * unchanged; parse errors are thrown to the caller.
	 */
	private String updateXML(InputStream response)
			throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException {
		String newXml = "";
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Refuse external entities in the server response
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(response);

		doc.getDocumentElement().normalize();

		// get node list
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile("//Room");
		Object result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList) result;

		// Update each node with credit card information info
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			appendXMLElement(node, doc, "Cardtype",
					card_type.getSelectedItem() != null ? card_type
							.getSelectedItem().toString() : "");
			appendXMLElement(node, doc, "Cardholder", name.getText().toString());
			appendXMLElement(node, doc, "Cardnumber",
					card_number.getText().toString());
			appendXMLElement(node, doc, "Cardexpiry",
					expire.getText().toString());
			appendXMLElement(node, doc, "Cvv", ccv.getText().toString());
			appendXMLElement(node, doc, "Submitby", mail.getText().toString());
			appendXMLElement(node, doc, "Telephone", phone.getText().toString());
		}

		// Transform xml
		newXml = getStringFromDocument(doc);

		return newXml;
	}

	/**
	 * The new element is added after the existing children of the room node; its text is stored as
	 * a text node, so characters such as & are escaped when the document is serialised.
	 */
	private void appendXMLElement(Node room_node, Document doc, String tag,
			String text) {
		Element ne = doc.createElement(tag);
		ne.setTextContent(text);
		room_node.appendChild(ne);
	}

	/**
	 * Serialises the whole document with a default identity Transformer; on a TransformerException
	 * it prints the error and returns null.
	 */
	public String getStringFromDocument(Document doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * guest_name joins first name and surname with a space and trims, so first name "A" with an
	 * empty surname gives "A". lat and lng come from the inherited gps object, the token from the
	 * stored session, and lang from the current locale.
	 */
	private List<NameValuePair> getParamsBBLiveryRequest() {
		// Add params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "bookReservationRequest"));
		params.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
		params.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
		params.add(new BasicNameValuePair("userid", getResources().getString(
				R.string.user_id)));
		params.add(new BasicNameValuePair("token", SessionProvider
				.sessionManager(mContext).get(UserData.KEY_TOKEN)));
		params.add(new BasicNameValuePair("lang", LocaleUtils.getInstance()
				.getLocale(this).getLanguage()));
		params.add(new BasicNameValuePair("mode", "returnxml"));
		params.add(new BasicNameValuePair("checkin_date", checkin_date));
		params.add(new BasicNameValuePair("checkout_date", checkout_date));
		params.add(new BasicNameValuePair("property_id", property_id));
		params.add(new BasicNameValuePair("room_id", room_id));
		params.add(new BasicNameValuePair("guest_name", (name.getText()
				.toString() + " " + surname.getText().toString()).trim()));
		params.add(new BasicNameValuePair("total", price));
		params.add(new BasicNameValuePair("pax", pax));
		params.add(new BasicNameValuePair("status", "1"));

		return params;
	}

	/**
	 * Only the method name and property_id are sent; a null property_id is passed as it is.
	 */
	private List<NameValuePair> getParamsCreditCardTypeRequest() {
		// Add params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method",
				"getAcceptedCardsByProperty"));
		params.add(new BasicNameValuePair("property_id", property_id));

		return params;
	}

	/**
	 * Only a child started with request code 200 that returns result code 200 makes this activity
	 * return 200 and close; any other result leaves the form open. The base method is called in
	 * every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) {
			if (resultCode == 200) {
				setResult(resultCode);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
