/*
 * AI controller for the computer-controlled squad.
 */
public final class ComputerPlayer {

	private GameScene game;
	private Squad[] squads; // The squads of both sides
	private AiState aiState; // State of the computer controlling the units
	private int[] scores; // Option score for each member
	private int[] blockerScores; // Blocker scores relative to the selected member
	private int[] scoreDiffs; // Score difference to the selected member
	private boolean[] openNearBasket; // Members open near the basket, for an alley-oop
	private int[] guardCounts; // Results of countPlayers for each member
	private int[] altScores; // Score with the other option for each member

	public ComputerPlayer(GameScene g) {
		// Shortcuts to the scene's squads and AI state
		game = g;
		squads = game.squads;
		aiState = game.aiState;
		scores = new int[3];
		blockerScores = new int[3];
		scoreDiffs = new int[3];
		openNearBasket = new boolean[3];
		guardCounts = new int[3];
		altScores = new int[3];
	}

	public final void tick(int timePassed) {
		// Reset the cooldown while a shooter is set and a unit has the ball
		if ((aiState.shooter != 3)
				&& (game.ball.getCarrier() != null))
			aiState.cooldown = 0;

		if (timePassed < aiState.cooldown) {
			aiState.cooldown -= timePassed;
			return;
		}
		// Once the cooldown is spent, 200 is added until it is non-negative again, so overshoot
		// carries into the next period instead of being lost.
		aiState.cooldown -= timePassed;
		while (aiState.cooldown < 0)
			aiState.cooldown += 200;

		int side = squads[0].human ? 1 : 0; // The computer plays the side that is not human
		if (aiState.holdTicks > 0)
			aiState.holdTicks--;

		if (squads[side].attacking)
			planAttack(side);
		else
			planDefense(side);
	} // end tick()

	private final void planAttack(int side) {
		int carrierIndex = -1, shotChance = -1;
		// alleyOopChances, callOddsByDifficulty and the startShot tables are indexed by difficulty,
		// so it must be 0-3.
		int[] alleyOopChances = { 5, 20, 35, 50 };

		if (squads[side].isBusy())
			return;

		// A shooter is already chosen: release (shooter 3) once its vertical speed falls in the
		// release band
		if (aiState.shooter != 3) {
			int shooterVelZ = squads[side].units[aiState.shooter].velZ;
			if (shooterVelZ < 0) {
				shooterVelZ = -shooterVelZ;
				// A negative speed is negated and cut by a quarter, e.g. -800 becomes 800 - 200 =
				// 600. rollShotHit reduces a negative shooterVelZ in the same way.
				shooterVelZ -= shooterVelZ >> 2;
			}

			// Each band matches a release speed set in startShot (0, 601, 1501, 3201). The open
			// bounds keep the rolled speed's own band: release speed 601 releases for vertical
			// speed 600-1499.
			int releaseMin = -1, releaseMax = 600;
			if (aiState.releaseSpeed < 600) {
				releaseMin = -1;
				releaseMax = 600;
			} else if (aiState.releaseSpeed < 1500) {
				releaseMin = 599;
				releaseMax = 1500;
			} else if (aiState.releaseSpeed < 3200) {
				releaseMin = 1499;
				releaseMax = 3200;
			} else {
				releaseMin = 3199;
				releaseMax = 51200;
			}

			if (shooterVelZ > releaseMin && shooterVelZ < releaseMax) {
				game.inputHandler.queueCommand(28, 8);
				aiState.shooter = 3;
			}
			return;
		} // End if shooter != 3

		// Phase 6 means an action was decided earlier and is waiting for holdTicks to reach 0;
		// after the action starts the phase always returns to 0.
		if (aiState.phase == 6 && aiState.holdTicks == 0) {
			for (int z = 0; z < 3; z++)
				if (squads[side].units[z] == game.ball
						.getCarrier()) {
					carrierIndex = z;
					break;
				}

			if (carrierIndex != -1)
				startShot(carrierIndex);

			aiState.phase = 0;
			return;
		}

		else if ((game.ball.getCarrier() != null)
				&& (aiState.phase == 0)) {
			// First decide which mode to use
			int mode = selectMode(side,
					game.teams[squads[side].team].shooting);
			if (mode == 3)
				return;

			byte teamStyle = game.teams[squads[side].team].style;
			int style = aiState.pickStyle(side, teamStyle);
			for (int z = 0; z < 3; z++) {
				int band = rangeBand(side, z);
				if (squads[side].units[z] == game.ball
						.getCarrier())
					carrierIndex = z;

				int guards;
				if (game.gameSettings.difficulty >= 2) {
					if ((band != 0)
							&& ((game.shotClock <= 3000) || (game.gameClock <= 3000)
									|| (aiState.aggressive == false))) {
						guards = aiState.countPlayers(side, z, false);
					} else
						guards = aiState.countPlayers(side, z, true);
				}
				else
					guards = aiState.countPlayers(side, z, false);
				int priority = computePriority(side, z, band, guards);
				scores[z] = computeScore(band, guards, priority, mode, style);

				// Defaults, the selected member keeps these
				blockerScores[z] = 999;
				scoreDiffs[z] = 0;

				if (z != carrierIndex) {
					if ((band == 3) && (guards == 0))
						openNearBasket[z] = true;

					// Skip with some probability
					else if ((band == 2) && (guards == 0)
							&& (game.nextRandom(12) == 0))
						openNearBasket[z] = true;

					else
						openNearBasket[z] = false;
				} else
					openNearBasket[z] = false;
			}

			// A selected member with order 8 or 4 is not considered for starting an action.
			if ((carrierIndex <= -1) || (squads[side].units[carrierIndex].order == 8)
					|| (squads[side].units[carrierIndex].order == 4))
				carrierIndex = -1;

			if ((carrierIndex > -1) && (carrierIndex < 3)) {
				// Now decide if we want to start the action

				int highThreshold, lowThreshold;
				switch (mode) {
				case 2:
					lowThreshold = 15;
					highThreshold = 20;
					break;
				case 0:
					lowThreshold = 25;
					highThreshold = 30;
					break;
				default:
					lowThreshold = 20;
					highThreshold = 25;
					break;
				}

				if (scores[carrierIndex] >= highThreshold)
					shotChance = 50;
				else if (scores[carrierIndex] >= lowThreshold)
					shotChance = 15;
				else
					shotChance = 0;

				// Lower threshold if another target is a lot better
				for (int z = 0; z < 3; z++)
					if ((z != carrierIndex)
							&& (scores[z] - (scores[z] >> 2) > scores[carrierIndex]))
						shotChance -= (shotChance >> 2);
				// Often skip the first member
				if ((carrierIndex == 0) && (game.shotClock > 8000)
						&& (game.nextRandom(10) < 9))
					shotChance = 0;

				if ((game.gameClock < 2000) || (game.shotClock < 2000)) {
					if (shotChance < 50)
						shotChance = 50;
					if (style == 3) {
						if (game.gameClock < 10000) {
							int carrierBand = rangeBand(side, carrierIndex);
							if (carrierBand != 0)
								shotChance = 0;
						}
					}
				}

				// Don't abort really good options
				if ((scores[carrierIndex] >= 32) && (shotChance < 75))
					shotChance = 75;

				int roll = game.nextRandom(100);
				if (roll < shotChance) {
					// Decide to start the action
					aiState.phase = 6;
					// A hold longer than 1 makes the selected member move to its own cell with
					// order 7 while waiting. A hold of 1 starts the action at once.
					aiState.holdTicks = aiState.rollHoldTicks();
					if ((game.gameClock < 3000)
							|| (game.shotClock < 3000))
						aiState.holdTicks = 1;
					if (aiState.holdTicks > 5) {
						game.hintCode = 7;
					}
					if (aiState.holdTicks > 1) {
						int xx = game.ball.getCarrier()
								.getX();
						int yy = game.ball.getCarrier()
								.getY();
						game.ball.getCarrier().setDestination(xx, yy);
						game.ball.getCarrier().order = 7;
					} else {
						startShot(carrierIndex);
						aiState.phase = 0;
						aiState.holdTicks = 0;
					}
				}

				// Perhaps an alley-oop to an open member
				else {
					int receiver = -1;
					for (int z = 0; z < 3; z++)
						if (openNearBasket[z] == true) {
							// Probability of the alley-oop depends on
							// level of difficulty
							int alleyOopChance = alleyOopChances[game.gameSettings.difficulty];

							if (style == 3)
								alleyOopChance = 0;

							roll = game.nextRandom(100);
							if (roll < alleyOopChance)
								receiver = z;
						}

					// Throw the alley-oop
					if (receiver != -1) {
						game.inputHandler.queueCommand(27, 1);
						return;
					}

					// Rate everyone against the selected member
					for (int z = 0; z < 3; z++) {
						if (z == carrierIndex)
							continue;
						blockerScores[z] = blockerScore(side, z, carrierIndex);
						scoreDiffs[z] = scores[z] - scores[carrierIndex];
					}

					// No other member qualifies
					if ((blockerScores[0] >= 3) && (blockerScores[1] >= 3)
							&& (blockerScores[2] >= 3)) {
						int attackAnyway = 0;
						if (squads[side].units[carrierIndex].order == 11) {
							if ((squads[side].units[carrierIndex].counter > 500)
									&& (game.gameClock > 5000) && (game.shotClock > 3500)
									&& (aiState.countPlayers(side, carrierIndex, false) > 0)
									&& (game.nextRandom(8) == 0))
								attackAnyway = 1;
						} else if ((squads[side].units[carrierIndex].order == 0)
								&& (aiState.countPlayers(side, carrierIndex, false) > 0)
								&& (game.gameClock > 5000) && (game.shotClock > 3500)) {
							int targeted = 0;
							for (int u = 0; u < 3; u++)
								if (aiState.targets[u] == carrierIndex)
									targeted++;
							if ((targeted > 1) && (game.nextRandom(75) == 0))
								attackAnyway = 1;
						}

						if (attackAnyway != 0) {
							if (carrierIndex == 0)
								game.inputHandler.queueCommand(27, 6);
							else if (carrierIndex == 1)
								game.inputHandler.queueCommand(27, 2);
							else
								game.inputHandler.queueCommand(27, 5);
						}
						return;
					}

					// Otherwise, pick the lowest rated member
					if (blockerScores[0] < 3)
						receiver = 0;
					if (receiver != -1) {
						if ((blockerScores[1] < blockerScores[receiver])
								|| ((blockerScores[1] == blockerScores[receiver]) && (scoreDiffs[1] > scoreDiffs[receiver])))
							receiver = 1;
					} else if (blockerScores[1] < 3)
						receiver = 1;
					if (receiver != -1) {
						if ((blockerScores[2] < blockerScores[receiver])
								|| ((blockerScores[2] == blockerScores[receiver]) && (scoreDiffs[2] > scoreDiffs[receiver])))
							receiver = 2;
					} else if (blockerScores[2] < 3)
						receiver = 2;

					if (receiver != -1) {
						// Set probability based on situation
						int targetChance = 100;
						if (blockerScores[receiver] == 0)
							if (scoreDiffs[receiver] > 0)
								targetChance = 100;
							else
								targetChance = 10;
						else if (blockerScores[receiver] == 1) {
							if (scoreDiffs[receiver] > 4)
								targetChance = 20;
							else
								targetChance = 2;
							if (game.gameSettings.difficulty < 2)
								targetChance += targetChance >> 1;
						} else {
							if (scoreDiffs[receiver] > 14)
								targetChance = 12;
							else
								targetChance = 1;

							// Adjust based on difficulty
							switch (game.gameSettings.difficulty) {
							case 0:
								targetChance = 50;
								break;
							case 1:
								targetChance += targetChance >> 1;
								break;
							case 3:
								targetChance >>= 2;
								break;
							}
						}

						roll = game.nextRandom(100);
						if (roll < targetChance) {
							if (receiver == 0)
								game.inputHandler.queueCommand(27, 6);
							else if (receiver == 1)
								game.inputHandler.queueCommand(27, 2);
							else
								game.inputHandler.queueCommand(27, 5);
						}
					}

				}
			}
		}
	}

	private final void planDefense(int side) {
		int carrierIndex = -1;
		int otherSide = 1 - side;
		int callOdds = 0, roll = 0;

		// Random range per difficulty
		int[] callOddsByDifficulty = { 25, 20, 14, 8 };

		// Executes the phase decided on an earlier call once holdTicks has run out. Phase 6 also
		// reaches this point and only resets to 0.
		if ((aiState.phase != 0) && (aiState.holdTicks == 0)) {
			// Actually perform whatever we decided to do
			if (aiState.phase == 1) {
				game.inputHandler.queueCommand(27, 8);
			} else if (aiState.phase == 2) {
				game.inputHandler.cue(25);
			} else if (aiState.phase == 3) {
				game.inputHandler.cue(23);
			} else if (aiState.phase == 4) {
				game.inputHandler.cue(24);
			} else if (aiState.phase == 5) {
				game.inputHandler.cue(26);
			}

			aiState.phase = 0;
		}

		// Determine what options we think the opponent will select
		for (int z = 0; z < 3; z++) {
			int band = rangeBand(otherSide, z);
			if ((squads[otherSide].units[z] == game.ball
					.getCarrier())
					|| ((game.ball.getCarrier() == null) && (squads[otherSide].units[z].order == 5)))
				carrierIndex = z;

			int guards = aiState.countPlayers(otherSide, z, false);
			int priority = computePriority(otherSide, z, band, guards);
			// The opponent is scored with mode 2 and style 1, so normalWeights supplies the
			// style weight.
			scores[z] = computeScore(band, guards, priority, 2, 1);

			// Record the guard count, and the score for the other option too
			guardCounts[z] = guards;
			// altScores holds the score for the option not picked; only options 0 and 1 are
			// considered.
			if (guards == 1) {
				altScores[z] = computeScore(band, 0, priority, 2, 1);
			} else {
				altScores[z] = computeScore(band, 1, priority, 2, 1);
			}

			if (z != carrierIndex) {
				if ((band == 3) && (guards == 0))
					openNearBasket[z] = true;

				// Skip with some probability
				else if ((band == 2) && (guards == 0)
						&& (game.nextRandom(12) == 0))
					openNearBasket[z] = true;

				else
					openNearBasket[z] = false;
			} else
				openNearBasket[z] = false;
		}

		int call = -1;
		if (aiState.callCooldown > 0)
			aiState.callCooldown--;
		if (aiState.doubleTeamCooldown > 0)
			aiState.doubleTeamCooldown--;

		// React to a well scored selected member
		if ((carrierIndex != -1) && (scores[carrierIndex] > 14)) {
			int chance = 0;
			for (int z = 0; z < 3; z++)
				if (aiState.targets[z] == carrierIndex)
					chance++;

			if (chance == 0)
				chance = 100;
			else if (chance == 1)
				chance = 30;
			else
				chance = 5;

			if (aiState.doubleTeamCooldown > 0)
				chance = 0;

			roll = game.nextRandom(100);
			if (roll < chance) {
				if (carrierIndex == 0)
					call = 25;
				else if (carrierIndex == 1)
					call = 23;
				else
					call = 24;
			}
		}

		if (call == -1) {
			for (int z = 0; z < 3; z++)
				if (openNearBasket[z] == true) {
					roll = game.nextRandom(100);
					if (roll < 20)
						call = 26;
					// Only the first open member gets a roll.
					break;
				}

			if ((call == -1) && (aiState.callCooldown == 0)) {
				callOdds = callOddsByDifficulty[game.gameSettings.difficulty];
				roll = game.nextRandom(callOdds);
				if (roll == 0) {
					// Not busy, so maybe we should start an action

					// Start with default weights
					int weight0 = 5, weight1 = 5, weight2 = 5, zoneWeight = 1;

					// Exclude the selected member
					if (carrierIndex == 0)
						weight0 = 0;
					else if (carrierIndex == 1)
						weight1 = 0;
					else if (carrierIndex == 2)
						weight2 = 0;

					// Exclude targeted members; a target in mode 3
					// excludes the last option instead
					for (int z = 0; z < 3; z++)
						for (int u = 0; u < 3; u++)
							if (aiState.targets[z] == u) {
								if (aiState.modes[z] == 3) {
									zoneWeight = 0;
								} else if (u == 0)
									weight0 = 0;
								else if (u == 1)
									weight1 = 0;
								else
									weight2 = 0;
							}

					// If the selected member is excluded and all targets are in mode 3, the
					// weights sum to 10. The total is at least 1 only while one weight stays
					// positive, so nextRandom may get 0 when all are excluded.
					roll = game.nextRandom(weight0 + weight1
							+ weight2 + zoneWeight);
					// Finally, actually decide what we should do
					if (roll < weight0)
						call = 25;
					else if (roll < weight0 + weight1)
						call = 23;
					else if (roll < weight0 + weight1 + weight2)
						call = 24;
					else
						call = 26;

					if (game.nextRandom(4) != 0)
						aiState.callCooldown = 6;
				}
			}
		}
		if (call == -1)
			return;

		// Tentatively set the chosen action
		if (call == 25)
			aiState.phase = 2;
		else if (call == 23)
			aiState.phase = 3;
		else if (call == 24)
			aiState.phase = 4;
		else
			aiState.phase = 5;

		if (aiState.holdTicks <= 0) {
			aiState.holdTicks = aiState.rollHoldTicks();
		}

		// Acts only when the hold is exactly 1; a longer hold waits and runs through the
		// pending-phase branch above.
		if (aiState.holdTicks == 1) {
			if ((game.ball.getCarrier() != null)
					&& (((squads[otherSide].units[0].order == 5)
							&& (game.ball.getCarrier() != squads[otherSide].units[0]))
					|| ((squads[otherSide].units[1].order == 5)
							&& (game.ball.getCarrier() != squads[otherSide].units[1]))
					|| ((squads[otherSide].units[2].order == 5)
							&& (game.ball.getCarrier() != squads[otherSide].units[2])))) {
				// Another member is in order 5: only act on the selected member's own action
				if (((game.ball.getCarrier() == squads[otherSide].units[0]) && (call == 25))
						|| ((game.ball.getCarrier() == squads[otherSide].units[1]) && (call == 23))
						|| ((game.ball.getCarrier() == squads[otherSide].units[2]) && (call == 24)))
					game.inputHandler.cue(call);
				aiState.phase = 0;
				aiState.holdTicks = 0;
				return;
			}

			// Actually perform the action
			game.inputHandler.cue(call);
			aiState.phase = 0;
			aiState.holdTicks = 0;
		}
	}

	/**
	 * Returns 2 when weaker, 3 when slightly stronger, 4 when a clock is running out, and 0
	 * when much stronger. Otherwise it returns the given mode, with a given 0 turned into 1 under
	 * 5000.
	 */
	public final int selectMode(int side, int level) {
		int mode;
		int otherSide = 1 - side;
		int strengthGap = -1;

		// Default to the given mode
		mode = level;

		// Start by comparing general power
		strengthGap = squads[side].strength - squads[otherSide].strength;

		// Opponent significantly stronger
		if (((strengthGap < -7) && (game.gameClock < 60000))
				|| ((strengthGap <= -3) && (game.gameClock < 30000)))
			mode = 2;
		// Slightly stronger than the opponent
		else if ((strengthGap > 0) && (strengthGap < 4)
				&& (game.gameClock < game.shotClock)) {
			mode = 3;
		}

		else if ((game.gameClock < 2000) || (game.shotClock < 2000)) {
			mode = 4;
		}

		// Significantly stronger than the opponent
		else if (((strengthGap > 7) && (game.gameClock < 60000))
				|| ((strengthGap > 3) && (game.gameClock < 30000)))
			mode = 0;

		else if ((game.gameClock < 5000) || (game.shotClock < 5000)) {
			if (mode == 0)
				mode = 1;
		}
		return mode;
	}

	/**
	 * Returns 1 on a hit and 0 otherwise, and sets game.hintCode as a side effect.
	 */
	public final int rollShotHit(int index, int side, int shooterVelZ) {
		int band = rangeBand(side, index);
		int roll;
		int limit;

		// Chance of working out the option instead of using the fallback
		limit = 5;
		if (squads[side].human == true) {
			if (game.gameSettings.difficulty == 0)
				limit = 25;
			else if (game.gameSettings.difficulty == 1)
				limit = 10;
			else if (game.gameSettings.difficulty == 3)
				limit = 3;
		}
		roll = game.nextRandom(limit);

		int guards;
		if (roll == 0) {
			guards = aiState.countPlayers(side, index, false);
		}

		else {
			guards = aiState.carrierGuards;
		}

		if (squads[side].human == true)
			if ((guards > 0)
					&& (((squads[side].strength + squads[1 - side].strength) & 3) == 0)) {
				game.hintCode = 1;
			}
		if (game.hintCode == 7)
			if (guards > 0)
				game.hintCode = 0;

		int priority = computePriority(side, index, band, guards);
		if (squads[side].human == true) {
			if (priority < 5)
				game.hintCode = 3;
		}

		int weight = aiState.scaleWeight(priority,
				squads[side].human, game.gameSettings.difficulty);

		// Base, step and cap depending on range band and option
		int baseChance;
		int chanceStep;
		int chanceCap;
		if (band == 0) {
			if (guards == 0) {
				baseChance = 40;
				chanceStep = 6;
				chanceCap = 90;
			} else {
				baseChance = 0;
				chanceStep = 4;
				chanceCap = 25;
			}
		} else if (band == 2) {
			if (guards == 0) {
				baseChance = 72;
				chanceStep = 4;
				chanceCap = 98;
			} else {
				baseChance = 50;
				chanceStep = 5;
				chanceCap = 95;
			}
		} else if (guards == 0) {
			baseChance = 50;
			chanceStep = 5;
			chanceCap = 95;
		} else {
			baseChance = 15;
			chanceStep = 3;
			chanceCap = 40;
		}

		// Probability capped by chanceCap
		int chance = baseChance + weight * chanceStep;
		if (chance > chanceCap)
			chance = chanceCap;

		// Reduce probability based on distance
		int speed = shooterVelZ;
		if (shooterVelZ < 0) {
			speed = -speed;
			speed -= speed >> 2;
		}
		if (speed > 600) {
			if (speed < 1500) {
				if ((squads[side].human == true)
						&& (game.gameSettings.difficulty == 3))
					chance -= chance >> 2;
				else
					chance -= chance >> 3;
			}
			else if (speed < 3200) {
				if ((squads[side].human == true)
						&& (game.gameSettings.difficulty == 3))
					chance >>= 1;
				else
					chance -= chance >> 2;
			} else
				chance >>= 2;

			if ((squads[side].human == true)
					&& (speed >= 1500))
				game.hintCode = 2;
		}

		// Reduce probability by the members' shot and long shot counts
		if (squads[side].human == true) {
			int teamShots = squads[side].units[0].shots
					+ squads[side].units[1].shots
					+ squads[side].units[2].shots;
			if (teamShots > 3) {
				// A member shooting more than half the team's total is penalised; an excess of
				// 3-5 cuts the chance by a quarter.
				if (squads[side].units[index].shots > teamShots >> 1) {
					int excess = squads[side].units[index].shots
							- (teamShots >> 1);
					if (excess < 3) {
						chance -= chance >> 3;
					} else if (excess < 6) {
						chance -= chance >> 2;
					} else if (excess < 8) {
						chance >>= 1;
					} else {
						chance >>= 2;
					}

					game.hintCode = 4;
				}
				if (band == 0) {
					int teamLongShots = squads[side].units[0].longShots
							+ squads[side].units[1].longShots
							+ squads[side].units[2].longShots;
					// Long shots above 3/4 of the shot total quarter the chance; above 1/2, they
					// halve it.
					if (teamLongShots > (teamShots >> 1) + (teamShots >> 2))
						chance >>= 2;
					else if (teamLongShots > (teamShots >> 1))
						chance >>= 1;
				}
			}
		}

		// Roll our hit chance
		roll = game.nextRandom(100);
		if (roll < chance) {
			return 1;
		}

		return 0;
	}

	// Returns a band 0-3 from the cell range of the member
	private final int rangeBand(int side, int index) {
		int band;
		// A large cell range gives band 0 and a small one band 3, so higher bands are closer.
		int distance = aiState.laneDistance(
				squads[side].units[index].getX(),
				squads[side].units[index].getY());

		if (distance >= GameScene.farRange)
			band = 0;
		else if (distance <= GameScene.closeRange)
			band = 3;
		else if (distance <= GameScene.midRange)
			band = 2;
		else
			band = 1;

		return band;
	}

	// Returns the member's priority value for the range band and option
	private final int computePriority(int side, int index, int band,
			int guards) {
		int priority = 9;

		// Band 3 keeps the default 9.
		if ((band == 0) || (band == 1))
			priority = squads[side].units[index].attack;
		else if (band == 2) {
			priority = squads[side].units[index].defense;
			if (guards == 0) {
				if (squads[side].units[index].attack > priority)
					priority = squads[side].units[index].attack;
				if (priority < 6)
					priority = 6;
			}
		}

		return priority;
	}

	// Composes a score from the range band, option, priority and style.
	// The fourth argument is not used.
	private final int computeScore(int band, int guards, int priority, int mode,
			int style) {
		int[] guardWeights = { 20, -5, -15, -100 };
		int[] longShotWeights = { 30, -100, -100, -100 };
		int[] outsideWeights = { 20, -2, 8, 20 };
		int[] normalWeights = { 10, 0, 10, 20 };
		int[] insideWeights = { -10, 10, 15, 25 };
		int[] priorityWeights = { 0, -12, -11, -10, -1, 0, 1, 10, 11, 12 };

		// guards indexes guardWeights, so it must be 0-3; the shift penalty grows with it, e.g. 15<<1 =
		// 30.
		int score = guardWeights[guards]; // Base weight on the option
		if (guards > 0) {
			if ((game.shotClock > 8000) && (game.gameClock > 8000))
				score -= 15 << guards;
			else if ((game.shotClock > 6250)
					&& (game.gameClock > 6250))
				score -= 8 << guards;
		}
		// Then changed depending on the style
		switch (style) {
		case 2:
			score += outsideWeights[band];
			break;
		case 3:
			score += longShotWeights[band];
			break;
		case 0:
			score += insideWeights[band];
			break;
		default:
			score += normalWeights[band];
		}

		// Then adjusted by priority, except in range band 3
		if (band != 3)
			score += priorityWeights[priority];

		return score;
	}

	/*
	 * Starts the shot of the given member and rolls the release speed,
	 * with probabilities depending on the difficulty.
	 */
	private final void startShot(int shooter) {
		int[] bestChances = { 75, 85, 90, 95 };
		int[] goodChances = { 20, 13, 9, 5 };
		int[] fairChances = { 4, 1, 1, 0 };
		int roll; // For the randomly selected value

		game.inputHandler.queueCommand(27, 8);

		// Set the shooter
		aiState.shooter = shooter;

		roll = game.nextRandom(100);
		// The release bands are cumulative; on difficulty 0, rolls 0-74 give 0, 75-94 give 601,
		// 95-98 give 1501 and 99 gives 3201.
		if (roll < bestChances[game.gameSettings.difficulty]) {
			aiState.releaseSpeed = 0; // This is useful in planAttack()

		} else if (roll <
				bestChances[game.gameSettings.difficulty] + goodChances[game.gameSettings.difficulty]) {
			aiState.releaseSpeed = 601;
		} else if (roll < bestChances[game.gameSettings.difficulty]
				+ goodChances[game.gameSettings.difficulty] + fairChances[game.gameSettings.difficulty]) {
			aiState.releaseSpeed = 1501;
		} else {
			aiState.releaseSpeed = 3201;
		}
		return;
	}

	// Rates opposing members near the line from one member to another
	private final int blockerScore(int side, int receiver, int carrier) {
		int otherSide = 1 - side;
		int score = 0;

		int fromX = squads[side].units[carrier].getX();
		int fromY = squads[side].units[carrier].getY();

		// Get distance to the other member
		int passDistance = GameScene.manhattanDistance(fromX,
				fromY,
				squads[side].units[receiver].getX(),
				squads[side].units[receiver].getY());
		int passDirection = directionCode(
				squads[side].units[receiver].getX()
						- fromX,
				squads[side].units[receiver].getY()
						- fromY);

		for (int z = 0; z < 3; z++) {
			// Get distance to opponent
			int distance = GameScene.manhattanDistance(fromX,
					fromY,
					squads[otherSide].units[z].getX(),
					squads[otherSide].units[z].getY());

			// Only opponents not farther away (with random offset)
			if (passDistance < distance - MathUtil.randomUpTo(4))
				continue;

			int direction = directionCode(
					squads[otherSide].units[z].getX()
							- fromX,
					squads[otherSide].units[z].getY()
							- fromY);

			// Same direction
			if (passDirection == direction) {
				score += 5;
				continue;
			}

			int difference;
			if (passDirection > direction)
				difference = passDirection - direction;
			else
				difference = direction - passDirection;
			// Directions wrap at 16, so a difference above 14 is adjacent across the 15/0 seam,
			// just like a difference below 2.
			if ((difference < 2) || (difference > 14)) {
				score++;
				continue;
			}

			if ((passDistance < 0) && (carrier == 0)
					&& ((difference < 3) || (difference > 11)))
				score++;
		}
		return score;
	}

	// Returns a direction 0-15 where 0 is the positive x axis
	private final int directionCode(int dx, int dy) {
		// Axis-aligned offsets
		if (dx == 0) {
			if (dy > 0)
				return 4;
			return 12;
		}
		if (dy == 0) {
			if (dx > 0)
				return 0;
			return 8;
		}

		int signX = 1, signY = 1;
		if (dx < 0) {
			signX = -1;
			dx = -dx;
		}
		if (dy < 0) {
			signY = -1;
			dy = -dy;
		}

		// The shift sums approximate tan(11.25 deg) and tan(33.75 deg)

		// Sector 0-4 within the first quadrant
		int direction;
		// Sector 0 when dy < ~0.199*dx (1/8+1/16+1/128), sector 1 when dy < ~0.664*dx
		// (1/2+1/8+1/32+1/128). Example: dx=128, dy=20 gives 25, so sector 0; dy=80 gives 85,
		// so sector 1. The last two tests are the same bounds with the axes swapped.
		if (dy < ((dx >> 3) + (dx >> 4) + (dx >> 7)))
			direction = 0;
		else if (dy < ((dx >> 1) + (dx >> 3) + (dx >> 5) + (dx >> 7)))
			direction = 1;
		else if (dx < ((dy >> 3) + (dy >> 4) + (dy >> 7)))
			direction = 4;
		else if (dx < ((dy >> 1) + (dy >> 3) + (dy >> 5) + (dy >> 7)))
			direction = 3;
		else
			direction = 2;

		// Adjust for other quadrants
		if ((direction == 0) || (direction == 4)) {
			if (direction == 0) {
				if (signX == -1)
					direction = 8;
			} else {
				if (signY == -1)
					direction = 12;
			}
		} else {
			if (signX == 1) {
				if (signY == -1)
					direction = 16 - direction;
			} else {
				if (signY == 1)
					direction = 8 - direction;
				else
					direction += 8;
			}
		}

		return direction;
	}
}
