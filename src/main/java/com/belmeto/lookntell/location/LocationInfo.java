/*
 * Turns NMEA sentences and Android Location updates into position fixes and decides which one is
 * shown. onNmea splits a sentence, or in replay mode a line from a log file, and routes GGA and
 * RMC sentences to parsers that merge their fields into nmeaFix; onLocation fills androidFix.
 * updateNmeaFix filters nmeaFix against lastFix by time gap and jump distance and copies an
 * accepted fix into displayFix. When no usable NMEA fix exists it falls back to updateAndroidFix,
 * which applies the same filter to androidFix. Both return 1 when the display changed, 0 when the
 * fix was ignored and 2 when reception is lost, and the getters format displayFix as text.
 */
package com.belmeto.lookntell.location;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import com.belmeto.lookntell.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;

public class LocationInfo {

	// 멤버 변수
	private Context context = null;
	/**
	 * Holds the latest NMEA data, built up across GGA and RMC sentences; it stays null until a
	 * sentence with a positive time of day is parsed.
	 */
	private LocationFix nmeaFix = null;
	/**
	 * Reference fix that each new candidate is compared with; setting it to null makes the next
	 * usable fix become the new reference.
	 */
	private LocationFix lastFix = null;
	/**
	 * Last accepted fix, read by the getters and the text formatters; null shows as unknown.
	 */
	private LocationFix displayFix = null;
	/**
	 * Latest Android Location update, or null after a null location or a reset.
	 */
	private LocationFix androidFix = null;

	// NMEA 문장의 필드별 상수 정의
	private final int zeroIndex=0, timeIndex=1, latitudeIndex=2, longitudeIndex=4, qualityIndex=6, satelliteIndex=7, 
			hdopIndex=8, altitudeIndex=9, geoidIndex=11, statusIndex=2, courseIndex=3, speedIndex=5, 
			magneticIndex=7, bearingIndex=8;

	// NMEA 문장 분할
	private String[] sentenceFields = null;

	// 이동거리 계산용
	double distanceMoved = 0.0;

	// 연속된 이상치 거부 횟수
	private static int timeRejectCount = 0;
	/**
	 * Both reject counters are static, so every instance and both the NMEA and Android paths share
	 * them; a streak of rejects clears lastFix so filtering restarts from a fresh reference.
	 */
	private static int distanceRejectCount = 0;

	private boolean pendingFlag = false;
	private ArrayList<Double> pendingValues = new ArrayList<Double>();

	// 위치 로그 반복재생용 변수
	ArrayList<String> logLines = null;
	int logIndex = 0;
	/**
	 * When true, onNmea ignores its argument and reads lines from NMEA_log.txt instead;
	 * loadLogFile sets it back to false if the file does not exist.
	 */
	public boolean replayMode = false;  // true: 로그 파일 재생

	/**
	 * replayMode is still false here, so loadLogFile reads nothing; replay loads the file lazily
	 * in nextReplayLine once the flag is set.
	 */
	public LocationInfo(Context c) {
		context = c;		
		pendingValues.clear();

		loadLogFile();
	}

	/**
	 * Reads the whole log into logLines and restarts from index 0; on a read error the lines read
	 * so far are kept and replay stays on.
	 */
	private void loadLogFile() {
		if (replayMode) {
			logLines = new ArrayList<String>();
			logIndex = 0;

			FileInputStream fis = null;
			BufferedReader br = null;
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/NMEA_log.txt");

				if (file.exists() == true) {
					fis = new FileInputStream(file);
					br = new BufferedReader(new InputStreamReader(fis));
					String str;
					while((str = br.readLine()) != null) {
						logLines.add(str);
					}

				} else {					
					replayMode = false;
					return;
				}

			} catch (FileNotFoundException e) {
				System.out.println("예외 발생");
			} catch (IOException e) {
				System.out.println("예외 발생");
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException ex) {
						System.out.println("예외 발생");
					}
				if (br != null)
					try {
						br.close();
					} catch (IOException ex) {
						System.out.println("예외 발생");
					}
			}
		}
	}

	private void nextReplayLine() {
		if (logLines == null)
			loadLogFile();
		// Without the log file replay is off, and onNmea reads the sentence it was given.
		if (!replayMode)
			return;

		logIndex++;
		if (logLines.size() - 10 < logIndex) {  // 맨끝 10줄 제외			
			logIndex = 0;
		}

		sentenceFields = logLines.get(logIndex).split(",");
	}

	// ---------- NMEA 데이터 파싱
	// NMEA GGA 문장 파싱
	private void parseGga() {
		// Each field is parsed on its own, so one empty or malformed field only sets that field's
		// sentinel and the other fields are still used.
		LocationFix fix = new LocationFix();

		try { fix.fixQuality = Integer.parseInt(sentenceFields[qualityIndex]); }
		catch (NumberFormatException e) { fix.fixQuality = -1; }

		try { fix.timeOfDayMillis = nmeaTimeToMillis(Double.valueOf(sentenceFields[timeIndex]).doubleValue()); }
		catch (NumberFormatException e) { fix.timeOfDayMillis = -1; }

		try {
			fix.latitude = nmeaToDegrees(Double.parseDouble(sentenceFields[latitudeIndex]));
			fix.longitude = nmeaToDegrees(Double.parseDouble(sentenceFields[longitudeIndex]));
			applyHemispheres(fix, 0);
		} catch (NumberFormatException e) {
			fix.latitude = 0.0;  // 0.0이면 위치정보가 갱신되지 않은 것임
			fix.longitude = 0.0;
		}

		try { fix.satelliteCount = Integer.parseInt(sentenceFields[satelliteIndex]); }
		catch (NumberFormatException e) { fix.satelliteCount = -1; }

		try { fix.hdop = Double.parseDouble(sentenceFields[hdopIndex]); } 
		catch (NumberFormatException e) { fix.hdop = -1; }

		try { fix.altitude = Double.parseDouble(sentenceFields[altitudeIndex]); }
		catch (NumberFormatException e) { fix.altitude = -1; }

		// Field 11 is the geoid separation in metres.
		try { fix.geoidHeight = Double.parseDouble(sentenceFields[geoidIndex]); }
		catch (NumberFormatException e) { fix.geoidHeight = -1.0; }

		// Only a sentence with a positive time of day updates nmeaFix, so a GGA without a time, or
		// one stamped exactly 00:00:00.000, is dropped.
		if ((fix.timeOfDayMillis > 0)) {
			fix.source = 1;  // GPS
			// Receipt time from the wall clock, which the 60-second staleness checks compare
			// against.
			fix.timeMillis = System.currentTimeMillis();

			// GGA carries no status, speed or course, so these come from the previous nmeaFix;
			// after the first sentence they stay false and -1, and updateNmeaFix rejects the fix
			// until an RMC marks it valid.
			if (nmeaFix == null) {
				nmeaFix = new LocationFix();
			} else {
				// 이전 위치 필드 복원
				fix.valid = nmeaFix.valid;
				fix.speedKmh = nmeaFix.speedKmh;
				fix.bearing = nmeaFix.bearing;
			}
			nmeaFix.copyFrom(fix);
		}
	}

	// NMEA RMC 문장 파싱
	private void parseRmc() {
		// Starting from a copy of nmeaFix keeps the satellite count, HDOP, altitude, geoid height
		// and fix quality from the last GGA.
		LocationFix fix = new LocationFix();

		// NMEA 위치 수신 전에는 null
		if (nmeaFix != null) {
			fix.copyFrom(nmeaFix);
		}

		// Status A marks an active fix; anything else makes updateNmeaFix ignore it.
		if (sentenceFields[statusIndex].equals("A") == true) {
			fix.valid = true;
		} else {
			fix.valid = false;
		}

		try { fix.timeOfDayMillis = nmeaTimeToMillis(Double.valueOf(sentenceFields[timeIndex]).doubleValue()); }
		catch (NumberFormatException e) { fix.timeOfDayMillis = -1; }

		try {
			// In RMC the status field shifts positions by one, so latitude is field 3 and
			// longitude is field 5.
			fix.latitude = nmeaToDegrees(Double.parseDouble(sentenceFields[latitudeIndex + 1]));
			fix.longitude = nmeaToDegrees(Double.parseDouble(sentenceFields[longitudeIndex + 1]));		
			applyHemispheres(fix, 1);
		} catch (NumberFormatException e) {
			fix.latitude = 0.0;  // 0.0이면 위치정보가 갱신되지 않은 것임
			fix.longitude = 0.0;
		}		

		try { 
			// Field 7 is speed in knots; for example, 10 knots gives 18.52 km/h, and any result
			// over 300 km/h is recorded as 0.
			fix.speedKmh = Double.parseDouble(sentenceFields[speedIndex + 2]);
			fix.speedKmh *= 1.852;  // 노트 -> km/h로 변환

			if (fix.speedKmh > 300.0) {
				fix.speedKmh = 0.0;
			}
		} catch (NumberFormatException e) {
			fix.speedKmh = -1.0;
		}

		try {
			// An empty course field keeps the bearing copied from nmeaFix.
			if (TextUtils.isEmpty(sentenceFields[bearingIndex]) == true) {
				// 진행 방향이 공백이면 이전 값 유지
			} else {
				fix.bearing = Double.parseDouble(sentenceFields[bearingIndex]);
			}
		} catch (NumberFormatException e) {
			System.out.println("예외 발생");
		}

		// The -1 default, left when no course was ever parsed, ends up here and is replaced by the
		// last accepted bearing or by 0.
		if (fix.bearing < 0.0 || fix.bearing > 360.0) {
			if (lastFix != null) {				
				fix.bearing = lastFix.bearing;
			} else {
				fix.bearing = 0.0;
			}
		}

		// Both coordinates being zero means they failed to parse, so nothing is stored.
		if (fix.latitude == 0.0 && fix.longitude == 0.0) {  // 위치정보 없음
			return;
		}

		if (fix.timeOfDayMillis > 0) {
			storeFix(fix);
		}
	}

	// The N/S and E/W fields follow latitude and longitude; south and west are negative.
	private void applyHemispheres(LocationFix fix, int shift) {
		// GGA passes shift 0 and reads fields 3 and 5; RMC passes 1 and reads fields 4 and 6.
		if (sentenceFields[latitudeIndex + shift + 1].equals("S"))
			fix.latitude = -fix.latitude;
		if (sentenceFields[longitudeIndex + shift + 1].equals("W"))
			fix.longitude = -fix.longitude;
	}

	// ----- 위도
	private String formatLatitude() {
		// Produces degrees, then minutes with three decimals, where the seconds part is
		// thousandths of a minute, truncated rather than rounded; for example, 37.123456 gives 37°
		// 07.407' followed by the north text.
		if (displayFix != null) {
			double latitude = displayFix.latitude;
			// Exactly 0.0 is read as no position yet, so a fix on the equator also shows as
			// unknown.
			if (latitude == 0.0) {  // 위치정보 수신 전
				return context.getResources().getString(R.string.unknowability);
			} else {
				Double l = Math.abs(latitude);
				int d = l.intValue();

				String direction = "";
				if (latitude > 0)
					direction = context.getResources().getString(R.string.n_direction);
				else
					direction = context.getResources().getString(R.string.s_direction);

				l = ((l - d) * 60);
				int min = l.intValue();
				String minutes = String.format("%02d", min);

				int s = (int)(1000 * (l - min));
				String seconds = String.format(".%03d", s);

				return d + "° " + minutes + seconds + "'" + direction;
			}
		} else {
			return context.getResources().getString(R.string.unknowability);
		}
	}

	// ----- 경도
	private String formatLongitude() {
		if (displayFix != null) {
			double longitude = displayFix.longitude;
			if (longitude == 0.0) {  // 위치정보 수신 전
				return context.getResources().getString(R.string.unknowability);
			} else {
				Double l = Math.abs(longitude);
				int d = l.intValue();

				String direction = "";
				// Uses the same degree and minute scheme as formatLatitude, with east for positive
				// values and west otherwise.
				if (longitude > 0)
					direction = context.getResources().getString(R.string.e_direction);
				else
					direction = context.getResources().getString(R.string.w_direction);

				l = ((l - d) * 60);
				int min = l.intValue();
				String minutes = String.format("%02d", min);

				int s = (int)(1000 * (l - min));
				String seconds = String.format(".%03d", s);

				return d + "° " + minutes + seconds + "'" + direction;
			}
		} else {
			return context.getResources().getString(R.string.unknowability);
		}
	}

	// ----- 속도
	private String formatSpeed() {
		// Returns the unknown text when there is no displayed fix or its speed is the -1 sentinel;
		// otherwise it shows one decimal, so 18.52 becomes 18.5 km/h.
		String speed = context.getResources().getString(R.string.unknowability);

		if (displayFix != null) {
			if (displayFix.speedKmh == -1) {  // 위치정보 수신 전
				return speed;   
			} else {
				try {
					speed = String.format("%.1f km/h", Double.valueOf(displayFix.speedKmh));				
				} catch (NumberFormatException e) {
					System.out.println("예외 발생");
				} catch(IllegalFormatException e) {
					System.out.println("예외 발생");
				}		
			}
		}
		return speed;
	}

	// ---------- 외부에서 호출되는 메소드
	public void onNmea(String sentence) {
		if (sentence == null)
			return;

		if (replayMode) {
			nextReplayLine();
		}
		if (!replayMode) {
			// String.split drops trailing empty strings, so a sentence whose last fields are blank
			// has fewer fields and can fail the length checks below.
			sentenceFields = sentence.split(",");
		}

		// The length checks keep the fields each parser reads in range.
		if (sentenceFields.length > 13 &&
				(sentenceFields[zeroIndex].equals("$GPGGA") || sentenceFields[zeroIndex].equals("$GNGGA"))) {
			parseGga();
		} else if (sentenceFields.length > 8 &&
				(sentenceFields[zeroIndex].equals("$GPRMC") || sentenceFields[zeroIndex].equals("$GNRMC"))) {
			parseRmc();
		}		
	}

	// Android Location 기반 위치 갱신
	public int updateAndroidFix() {
		// Works on a copy of androidFix and returns 1 when displayFix was updated, 0 when the fix
		// was ignored and 2 when reception is treated as lost.
		if (androidFix != null) {
			LocationFix fix = new LocationFix();
			fix.copyFrom(androidFix);

			// 이 시점에 위도와 경도가 0.0이면 위치정보가 갱신되지 않은 것임
			if (fix.latitude != 0.0 && fix.longitude != 0.0) {				
				// The first usable fix only seeds lastFix; it is displayed only if nothing is
				// displayed yet.
				if (lastFix == null) {
					lastFix = new LocationFix();
					lastFix.copyFrom(fix);

					if (displayFix == null) {
						displayFix = new LocationFix();
						displayFix.copyFrom(fix);
						return 1;  // 갱신
					} else {
						return 0;  // 무시
					}

				} else {
					if (fix.isSameAs(lastFix)) {
						// An unchanged fix whose timeMillis, here the Location's own time, is
						// older than 60 s clears all state and reports loss.
						if (System.currentTimeMillis() - lastFix.timeMillis > 60000) {
							androidFix = null;
							lastFix = null;
							displayFix = null;
							return 2;  // 수신불능
						} else {
							return 0;  // 무시
						}
					} else {
						// A reference without a time cannot be compared, so it is dropped and the
						// next usable fix reseeds it.
						if (lastFix.timeOfDayMillis < 0) {
							lastFix = null;
							return 2;  // 수신불능
						} else if (fix.timeOfDayMillis < 0) {
							androidFix = null;
							return 0;  // 무시							
						}

						// Gaps are measured in time of day, which wraps at midnight: 23:59:59
						// followed by 00:00:01 gives 86,398,000 ms and is rejected. Ten rejects in
						// a row clear lastFix.
						long diff = Math.abs(fix.timeOfDayMillis - lastFix.timeOfDayMillis);
						if (diff < 0) {
							timeRejectCount++;
							if (timeRejectCount >= 10) {
								lastFix = null;
								timeRejectCount = 0;
							}
							return 0;   // 무시

						} else if (diff > 60000) {
							timeRejectCount++;
							if (timeRejectCount >= 10) {
								lastFix = null;
								timeRejectCount = 0;
							}
							return 0;  // 무시
						}
						timeRejectCount = 0;

						// A jump of more than 50 from lastFix, in DistanceCalculator's units, is
						// rejected; three in a row clear lastFix so a real relocation is
						// eventually accepted.
						double distance = DistanceCalculator.distanceBetween(lastFix.latitude, lastFix.longitude,
								fix.latitude, fix.longitude);  

						if (distance > 50) {
							distanceRejectCount++;
							if (distanceRejectCount >= 3) {
								lastFix = null;
								distanceRejectCount = 0;
							}
							return 0;  // 무시 
						}						
						distanceRejectCount = 0;

						// An implausible speed is replaced by the last accepted value.
						if (fix.speedKmh > 300.0)
							fix.speedKmh = lastFix.speedKmh;

						// distanceMoved changes only when a previous displayed position exists, so
						// the first display leaves it as it was.
						if (displayFix == null) {
							displayFix = new LocationFix();
						} else {
							distanceMoved = DistanceCalculator.distanceBetween(displayFix.latitude, displayFix.longitude,
									fix.latitude, fix.longitude);
						}

						lastFix.copyFrom(fix);	
						displayFix.copyFrom(fix);
						return 1;  // 갱신
					}
				}
			}
		}

		// Reached when androidFix is null or has zero coordinates; the display is cleared once it
		// is older than 60 s, and 2 is returned either way.
		if (displayFix != null) {
			if (System.currentTimeMillis() - displayFix.timeMillis > 60000) {
				androidFix = null;
				lastFix = null;
				displayFix = null;
				return 2;  // 수신불능
			}
		}
		return 2;
	}

	// ---------- 외부에서 사용할 getter 메소드		
	public double getDistanceMoved() {
		// Distance between the last two displayed positions, not a running total.
		return distanceMoved;
	}
	public String getLatitudeText() {
		return formatLatitude();
	}

	public double getLatitude() {
		if (displayFix != null) {
			return displayFix.latitude;
		}
		return 0.0;
	}

	public String getLongitudeText() {
		return formatLongitude();
	}

	public double getLongitude() {
		if (displayFix != null) {
			return displayFix.longitude;
		}
		return 0.0;
	}

	public String getSpeedText() {
		String sSpeed = formatSpeed();
		// No speed shows as 0.0 km/h rather than as the unknown text.
		if (sSpeed.equals(context.getResources().getString(R.string.unknowability))) {
			return String.format("%.1f km/h", 0.0f);
		} else {
			return sSpeed;
		}
	}

	// ---------- 기타 메소드
	// 위치정보를 초기화한다.
	public void reset() {
		// nmeaFix, the reject counters and distanceMoved are kept, so the next updateNmeaFix can
		// reseed lastFix from the last parsed NMEA data.
		androidFix = null;
		lastFix = null;
		displayFix = null;
	}

	// ---------- Android Location Event Handler
	public void onLocation(Location location) {  
		// A null location clears androidFix, which makes updateAndroidFix fall through to its
		// staleness check.
		if (location == null) {
			androidFix = null;

		} else {
			androidFix = new LocationFix();
			androidFix.timeMillis = location.getTime();  // 안드로이드의 UNIX 시간 long type(ms 단위)

			// 위치 시각을 NMEA 로그와 동일한 형식(하루 기준 밀리초)으로 변경
			// Milliseconds are dropped. Example: 14:05:09 UTC gives 50709000, in UTC as NMEA times are.
			androidFix.timeOfDayMillis = androidFix.timeMillis / 1000 % (24 * 60 * 60) * 1000;

			androidFix.latitude = location.getLatitude();   
			androidFix.longitude = location.getLongitude();
			androidFix.speedKmh = location.getSpeed() * 3.6;   // m/s->km/h
			androidFix.altitude = location.getAltitude();  // in meters
			androidFix.bearing = location.getBearing();
			// Android fixes always get quality 1 and leave valid false; updateAndroidFix does not
			// check valid.
			androidFix.fixQuality = 1;

			// Any provider other than network, such as gps or fused, counts as GPS.
			if (location.getProvider().equals("network")) {
				androidFix.source = 2;  // 네트워크
			} else {
				androidFix.source = 1;  // GPS
			}

			androidFix.accuracy = location.getAccuracy(); // 오차 범위
		}
	}

	// ---------- NMEA 위치 저장
	private void storeFix(LocationFix fix) {
		// Stamps the source and receipt time before copying into nmeaFix, which updateNmeaFix
		// reads.
		fix.source = 1;  // GPS
		fix.timeMillis = System.currentTimeMillis();  // 현재 시각으로 설정

		if (nmeaFix == null) { 
			nmeaFix = new LocationFix();
		}
		nmeaFix.copyFrom(fix);

		// Replayed sentences carry old times, so the device's local clock, to the second, replaces
		// them and consecutive replayed fixes stay within the 60-second gap check.
		if (replayMode) {  // 재생 시에는 현재 시각을 사용
			Date time = new Date(System.currentTimeMillis());
			nmeaFix.timeOfDayMillis = (time.getHours() * 60 * 60 * 1000) + 
					(time.getMinutes() * 60 * 1000) + (time.getSeconds() * 1000);
		}
	}

	// NMEA 기반 위치 갱신, 실패하면 Android Location 사용
	public int updateNmeaFix() {
		// Requires an RMC-validated position with fix quality other than 0; an unparsed quality of
		// -1 passes. The first such fix only seeds lastFix and returns 0, so display starts with
		// the second.
		if (nmeaFix != null) {
			LocationFix fix = new LocationFix();
			fix.copyFrom(nmeaFix);

			if (fix.latitude != 0.0 && fix.longitude != 0.0 && fix.valid && fix.fixQuality != 0) {
				if (lastFix == null) {
					lastFix = new LocationFix();
					lastFix.copyFrom(fix);
					return 0;  // 무시

				} else {
					// Equality includes timeMillis, which every stored sentence restamps, so this
					// branch is chiefly reached when nmeaFix has not been rewritten since lastFix
					// was taken from it; after 60 s all NMEA state is dropped.
					if (fix.isSameAs(lastFix)) {
						if (System.currentTimeMillis() - lastFix.timeMillis > 60000) {
							nmeaFix = null;
							lastFix = null;
							displayFix = null;
							return 2;  // 수신불능
						} else {
							return 0;  // 무시
						}
					} else {
						if (lastFix.timeOfDayMillis < 0) {
							lastFix = null;
							return 2;  // 수신불능
						} else if (fix.timeOfDayMillis < 0) {
							nmeaFix = null;
							return 0;  // 무시							
						}

						// The NMEA path allows three time rejects in a row but ten distance
						// rejects, the reverse of the Android thresholds.
						long diff = Math.abs(fix.timeOfDayMillis - lastFix.timeOfDayMillis);
						if (diff < 0) {
							timeRejectCount++;
							if (timeRejectCount >= 3) {
								lastFix = null;
								timeRejectCount = 0;
							}
							return 0;   // 무시

						} else if (diff > 60000) {  // 시간차이가 1분 초과이면
							timeRejectCount++;
							if (timeRejectCount >= 3) {
								lastFix = null;
								timeRejectCount = 0;
							}
							return 0;  // 무시
						}
						timeRejectCount = 0;

						double distance = DistanceCalculator.distanceBetween(lastFix.latitude, lastFix.longitude,
								fix.latitude, fix.longitude);  

						if (distance > 50) {
							distanceRejectCount++;
							if (distanceRejectCount >= 10) {
								lastFix = null;
								distanceRejectCount = 0;
							}
							return 0;  // 무시 
						}						
						distanceRejectCount = 0;

						if (fix.speedKmh > 300.0)
							fix.speedKmh = lastFix.speedKmh;

						if (displayFix == null) {
							displayFix = new LocationFix();
						} else {
							// distanceMoved is the distance from the previous displayed position.
							distanceMoved = DistanceCalculator.distanceBetween(displayFix.latitude, displayFix.longitude,
									fix.latitude, fix.longitude);
						}

						lastFix.copyFrom(fix);	
						displayFix.copyFrom(fix);
						return 1;  // 갱신
					}
				}
			}
		}
		// Falls back to Android when there is no NMEA fix or it fails the position, validity and
		// quality check above.
		return updateAndroidFix();
	}		

	/**
	 * Converts ddmm.mmmm to decimal degrees: 3730.0 becomes 37.3, with degree part 37 and
	 * remainder 0.3 read as 30 minutes, which gives 37.5.
	 */
	public double nmeaToDegrees(double nmeaDegrees) {
		Double d = nmeaDegrees / 100.0f;
		double degPart = d.intValue();  // truncate a float to an int, eliminates fractional portion
		double minPart = d - degPart;   // get minutes
		double minDegrees = minPart / 60.0;  // convert minutes to degrees
		double degrees = (degPart + (minDegrees * 100.0));
		return degrees;   
	}

	/**
	 * Converts hhmmss.sss to milliseconds of the day: 140509.5 gives 14 h, 5 min and 9.5 s, which
	 * is 50,709,500.
	 */
	private long nmeaTimeToMillis(double nmeaTime) {
		int hours = (int)(nmeaTime / 10000.0);
		int minutes = (int) ((nmeaTime / 100.0) - (hours * 100));
		double seconds = nmeaTime - (minutes * 100) - (hours * 10000);

		return (long)((hours * 60 * 60 * 1000) + (minutes * 60 * 1000) + (seconds * 1000.0));
	}
}
